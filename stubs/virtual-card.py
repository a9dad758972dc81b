#!/usr/bin/env python3
# Sustituto de la tarjeta en el lector (no forma parte del programa): una tarjeta virtual que se
# conecta al lector virtual vpcd de pcscd (127.0.0.1:35963) y responde a la peticion de ATR. Mientras
# exista el fichero que se indica como argumento, la tarjeta esta fuera del lector.
import os, socket, sys, time

REMOVED, ATR = sys.argv[1], bytes.fromhex('3b021450')
while True:
    try:
        card = None if os.path.exists(REMOVED) else socket.create_connection(('127.0.0.1', 35963))
    except OSError:
        card = None
    if card is None:
        time.sleep(0.3)
        continue
    with card:
        card.settimeout(0.3)
        while not os.path.exists(REMOVED):
            try:
                size = card.recv(2, socket.MSG_WAITALL)
            except socket.timeout:
                continue
            if len(size) < 2:
                break
            message = card.recv(int.from_bytes(size, 'big'), socket.MSG_WAITALL)
            if len(message) == 1 and message != b'\x04':
                continue  # encendido, apagado o reinicio: sin respuesta
            answer = ATR if message == b'\x04' else b'\x6d\x00'
            card.sendall(len(answer).to_bytes(2, 'big') + answer)
