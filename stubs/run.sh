#!/usr/bin/env bash
# Arranca los sustitutos de lo que esta maquina no tiene (no forman parte del programa) y ejecuta el
# comando indicado con ellos: la pantalla (Xvfb), el servidor intermedio (IntermediateServer.java),
# la tarjeta FNMT-CERES (token SoftHSM2 detras de fnmt-p11.c, PIN 1234) y su lector (pcscd con
# vsmartcard-vpcd y virtual-card.py), y los almacenes NSS del sistema (~/.pki/nssdb) y de un perfil
# de Firefox. Instala antes los paquetes de Debian que falten.
# Uso: bash stubs/run.sh <comando> [argumentos...]
set -eu
cd "$(dirname "$0")/.."

PACKAGES="xvfb softhsm2 pcscd vsmartcard-vpcd libnss3-tools libp11-kit-dev gcc python3 opensc"
# shellcheck disable=SC2086
if ! dpkg -s $PACKAGES > /dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PACKAGES
fi

export CERTREQUEST_STUBS="${CERTREQUEST_STUBS:-/tmp/certrequest-stubs}"
export CERTREQUEST_SERVER="http://127.0.0.1:${CERTREQUEST_PORT:-8089}/"
export SOFTHSM2_CONF="$CERTREQUEST_STUBS/softhsm2.conf"
APPLICATION_HOME="$HOME/.certrequest"
mkdir -p "$CERTREQUEST_STUBS/tokens" "$APPLICATION_HOME/LINUX/64"

# Pantalla para los dialogos
if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:99
	pgrep -x Xvfb > /dev/null || { Xvfb :99 -screen 0 1024x768x24 > "$CERTREQUEST_STUBS/xvfb.log" 2>&1 & }
fi

# Servidor intermedio
if ! (exec 3<> "/dev/tcp/127.0.0.1/${CERTREQUEST_PORT:-8089}") 2> /dev/null; then
	java stubs/IntermediateServer.java "${CERTREQUEST_PORT:-8089}" "$CERTREQUEST_STUBS/server" > "$CERTREQUEST_STUBS/server.log" 2>&1 &
	for _ in $(seq 60); do (exec 3<> "/dev/tcp/127.0.0.1/${CERTREQUEST_PORT:-8089}") 2> /dev/null && break; sleep 0.5; done
fi

# Tarjeta: token SoftHSM2 y modulo PKCS#11 donde Pkcs11Util busca el de la FNMT
echo "directories.tokendir = $CERTREQUEST_STUBS/tokens" > "$SOFTHSM2_CONF"
if ! softhsm2-util --show-slots | grep -q "Label: *FNMT-CERES"; then
	softhsm2-util --init-token --free --label FNMT-CERES --pin 1234 --so-pin 12345678 > /dev/null
fi
LIB="$APPLICATION_HOME/LINUX/64/libpkcs11-fnmtdnie.so"
if [ ! -f "$LIB" ] || [ stubs/fnmt-p11.c -nt "$LIB" ]; then
	gcc -shared -fPIC -I/usr/include/p11-kit-1 -o "$LIB" stubs/fnmt-p11.c -ldl
fi

# Lector y tarjeta virtual
pgrep -x pcscd > /dev/null || pcscd
pgrep -f stubs/virtual-card.py > /dev/null || { python3 stubs/virtual-card.py "$CERTREQUEST_STUBS/card-removed" > /dev/null 2>&1 & }
rm -f "$CERTREQUEST_STUBS/card-removed"
for _ in $(seq 40); do opensc-tool -l 2> /dev/null | grep -q "^[0-9]* *Yes" && break; sleep 0.25; done

# Almacenes NSS: el del sistema y el de un perfil de Firefox
FIREFOX="$HOME/.mozilla/firefox"
for db in "$HOME/.pki/nssdb" "$FIREFOX/certrequest.default"; do
	[ -f "$db/cert9.db" ] || { mkdir -p "$db"; certutil -N -d "sql:$db" --empty-password; }
done
[ -f "$FIREFOX/profiles.ini" ] || printf '[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=certrequest.default\nDefault=1\n' > "$FIREFOX/profiles.ini"

"$@"
