/* Sustituto del PKCS#11 de la tarjeta FNMT-CERES (no forma parte del programa): pasa todas las
 * llamadas al token de SoftHSM2 y quita de las plantillas de generacion de claves los atributos
 * que la tarjeta fija por si misma y SoftHSM2 rechaza (CKR_ATTRIBUTE_READ_ONLY). */

#include <dlfcn.h>
#include <stddef.h>
#include <p11-kit/pkcs11.h>

#define SOFTHSM_LIB "/usr/lib/softhsm/libsofthsm2.so"

static CK_FUNCTION_LIST functions;
static CK_C_GenerateKeyPair softhsmGenerateKeyPair = NULL;

static CK_ULONG dropCardAttributes(CK_ATTRIBUTE_PTR in, CK_ULONG count, CK_ATTRIBUTE_PTR out) {
	CK_ULONG kept = 0;
	for (CK_ULONG i = 0; i < count; i++) {
		if (in[i].type != CKA_LOCAL && in[i].type != CKA_ALWAYS_SENSITIVE && in[i].type != CKA_NEVER_EXTRACTABLE) {
			out[kept++] = in[i];
		}
	}
	return kept;
}

static CK_RV generateKeyPair(CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism,
		CK_ATTRIBUTE_PTR publicTemplate, CK_ULONG publicCount,
		CK_ATTRIBUTE_PTR privateTemplate, CK_ULONG privateCount,
		CK_OBJECT_HANDLE_PTR publicKey, CK_OBJECT_HANDLE_PTR privateKey) {
	CK_ATTRIBUTE publicKept[publicCount + 1];
	CK_ATTRIBUTE privateKept[privateCount + 1];
	return softhsmGenerateKeyPair(session, mechanism,
		publicKept, dropCardAttributes(publicTemplate, publicCount, publicKept),
		privateKept, dropCardAttributes(privateTemplate, privateCount, privateKept),
		publicKey, privateKey);
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list) {
	if (softhsmGenerateKeyPair == NULL) {
		void *lib = dlopen(SOFTHSM_LIB, RTLD_NOW | RTLD_LOCAL);
		CK_C_GetFunctionList getFunctionList = lib != NULL ? (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList") : NULL;
		CK_FUNCTION_LIST_PTR softhsm;
		if (getFunctionList == NULL || getFunctionList(&softhsm) != CKR_OK) {
			return CKR_GENERAL_ERROR;
		}
		functions = *softhsm;
		softhsmGenerateKeyPair = functions.C_GenerateKeyPair;
		functions.C_GenerateKeyPair = generateKeyPair;
	}
	*list = &functions;
	return CKR_OK;
}
