#!/usr/bin/env python3
"""Stand-in for the device-management panel server that the agent talks to (not part of this project).

It listens on 127.0.0.1 and answers the agent's API under any base path (POST .../enroll/,
.../checkin/, .../event/), working from what the device sends:
  enroll/  the codes given with --codigo get ok, a new token and device id; any other code is refused.
  checkin/ needs a Bearer token that this server issued (else HTTP 401); hands the device the
           commands given with --comando that it has not delivered yet; records the ACKs.
  event/   records the event and answers with its id.
  GET      serves the files of --arquivos (APKs for INSTALAR_APP).
One line is printed for each request, ACK and event.

  python3 stubs/painel.py --porta 8080 --codigo ABC123 --comando PING \
      --comando 'INSTALAR_APP={"pacote":"com.exemplo","url":"http://127.0.0.1:8080/app.apk"}'
"""
import argparse
import datetime
import itertools
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path


class Painel:
    def __init__(self, codigos, comandos, heartbeat, snapshot):
        self.codigos = set(codigos)
        self.comandos = comandos  # (tipo, payload) queued for every device that enrolls
        self.heartbeat = heartbeat
        self.snapshot = snapshot
        self.trava = threading.Lock()
        self.dispositivos = {}  # token -> device
        self.ids_dispositivo = itertools.count(1)
        self.ids_comando = itertools.count(1)
        self.ids_evento = itertools.count(1)

    def hora(self):
        return datetime.datetime.now().astimezone().isoformat(timespec="seconds")

    def enroll(self, corpo):
        codigo = corpo.get("codigo")
        if codigo not in self.codigos:
            print(f"ENROLL recusado codigo={codigo!r}", flush=True)
            return 200, {"ok": False, "erro": "código inválido ou expirado"}
        with self.trava:
            dispositivo = {
                "id": next(self.ids_dispositivo),
                "nome": corpo.get("hostname"),
                "fila": [{"id": next(self.ids_comando), "tipo": tipo, "payload": payload}
                         for tipo, payload in self.comandos],
                "acks": {},
            }
            token = secrets.token_hex(16)
            self.dispositivos[token] = dispositivo
        print(f"ENROLL ok codigo={codigo} dispositivo={dispositivo['id']} modelo={corpo.get('modelo')}",
              flush=True)
        return 200, {"ok": True, "token": token, "dispositivo_id": dispositivo["id"],
                     "intervalo_heartbeat_seg": self.heartbeat,
                     "intervalo_snapshot_seg": self.snapshot, "servidor_hora": self.hora()}

    def checkin(self, dispositivo, corpo):
        acks = list(corpo.get("acks") or [])
        if corpo.get("comando_id") is not None:
            acks.append({"comando_id": corpo["comando_id"], "resultado": corpo.get("resultado")})
        campos = ("tipo", "bateria_pct", "device_owner", "kiosk_ativo", "latitude", "longitude", "fonte")
        resumo = " ".join(f"{c}={corpo[c]}" for c in campos if corpo.get(c) is not None)
        apps = corpo.get("apps")
        print(f"CHECKIN dispositivo={dispositivo['id']} {resumo}"
              + (f" apps={len(apps)}" if apps else "") + (f" acks={len(acks)}" if acks else ""),
              flush=True)
        with self.trava:
            tipos = {c["id"]: c["tipo"] for c in dispositivo["fila"]}
            for ack in acks:
                dispositivo["acks"][ack.get("comando_id")] = ack.get("resultado")
                print(f"ACK dispositivo={dispositivo['id']} comando={ack.get('comando_id')} "
                      f"({tipos.get(ack.get('comando_id'), '?')}) resultado="
                      f"{json.dumps(ack.get('resultado'), ensure_ascii=False)}", flush=True)
            entregar = [c for c in dispositivo["fila"] if not c.get("entregue")]
            for comando in entregar:
                comando["entregue"] = True
        comandos = [{k: c[k] for k in ("id", "tipo", "payload") if c[k] is not None} for c in entregar]
        for comando in comandos:
            print(f"COMANDO dispositivo={dispositivo['id']} id={comando['id']} tipo={comando['tipo']}",
                  flush=True)
        return 200, {"ok": True, "comandos": comandos, "intervalo_heartbeat_seg": self.heartbeat,
                     "intervalo_snapshot_seg": self.snapshot, "servidor_hora": self.hora()}

    def evento(self, dispositivo, corpo):
        evento_id = next(self.ids_evento)
        print(f"EVENTO dispositivo={dispositivo['id']} id={evento_id} {corpo.get('evento')}/"
              f"{corpo.get('codigo')} {corpo.get('severidade')}: {corpo.get('mensagem')} "
              f"{json.dumps(corpo.get('dados') or {}, ensure_ascii=False)}", flush=True)
        return 200, {"ok": True, "evento_id": evento_id, "servidor_hora": self.hora()}


def manipulador(painel, arquivos):
    class Manipulador(BaseHTTPRequestHandler):
        def responder(self, codigo, corpo, tipo="application/json; charset=utf-8"):
            dados = corpo if isinstance(corpo, bytes) else json.dumps(corpo, ensure_ascii=False).encode()
            self.send_response(codigo)
            self.send_header("Content-Type", tipo)
            self.send_header("Content-Length", str(len(dados)))
            self.end_headers()
            self.wfile.write(dados)

        def do_POST(self):
            tamanho = int(self.headers.get("Content-Length") or 0)
            try:
                corpo = json.loads(self.rfile.read(tamanho) or b"{}")
            except ValueError:
                return self.responder(400, {"ok": False, "erro": "JSON inválido"})
            rota = self.path.rstrip("/").rsplit("/", 1)[-1]
            if rota == "enroll":
                return self.responder(*painel.enroll(corpo))
            if rota not in ("checkin", "event"):
                return self.responder(404, {"ok": False, "erro": "rota desconhecida"})
            autorizacao = self.headers.get("Authorization", "")
            dispositivo = painel.dispositivos.get(autorizacao.removeprefix("Bearer ").strip())
            if not autorizacao.startswith("Bearer ") or dispositivo is None:
                print(f"{rota.upper()} recusado: token desconhecido", flush=True)
                return self.responder(401, {"ok": False, "erro": "token inválido"})
            acao = painel.checkin if rota == "checkin" else painel.evento
            return self.responder(*acao(dispositivo, corpo))

        def do_GET(self):
            nome = self.path.split("?", 1)[0].lstrip("/")
            caminho = (arquivos / nome).resolve() if arquivos and nome else None
            if caminho is None or arquivos.resolve() not in caminho.parents or not caminho.is_file():
                print(f"GET /{nome} 404", flush=True)
                return self.responder(404, {"ok": False, "erro": "arquivo não encontrado"})
            print(f"GET /{nome} {caminho.stat().st_size} bytes", flush=True)
            return self.responder(200, caminho.read_bytes(), "application/vnd.android.package-archive")

        def log_message(self, *args):
            pass

    return Manipulador


def comando(texto):
    tipo, _, payload = texto.partition("=")
    return tipo.strip(), (json.loads(payload) if payload else None)


def main():
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--porta", type=int, default=8080)
    args.add_argument("--codigo", action="append", default=[], help="enrollment code accepted (repeatable)")
    args.add_argument("--comando", action="append", default=[], type=comando,
                      help="TIPO or TIPO={json payload}, queued for each device (repeatable)")
    args.add_argument("--arquivos", type=Path, help="folder served over GET")
    args.add_argument("--heartbeat", type=int, default=900, help="intervalo_heartbeat_seg")
    args.add_argument("--snapshot", type=int, default=21600, help="intervalo_snapshot_seg")
    a = args.parse_args()
    painel = Painel(a.codigo, a.comando, a.heartbeat, a.snapshot)
    servidor = ThreadingHTTPServer(("127.0.0.1", a.porta), manipulador(painel, a.arquivos))
    print(f"painel em http://127.0.0.1:{a.porta}/api/ codigos={sorted(painel.codigos)} "
          f"comandos={[t for t, _ in a.comando]}", flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
