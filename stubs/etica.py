#!/usr/bin/env python3
"""Stand-in for the ERP server "Ética" used by the app's tests and start.

Serves login, buscar, liberar, historico, versao and the APK download from
the data in dados.json; state (tokens, released orders, history) lives in
memory while it runs.

Run:  python3 stubs/etica.py [--porta 8080] [--dados stubs/dados.json]
          [--apk target/caixa-2.apk] [--versao-codigo 2] [--versao-nome 1.0.1]
          [--minimo 0] [--obrigatoria]
Env fallbacks: ETICA_PORTA, ETICA_DADOS, ETICA_APK, ETICA_VERSAO_CODIGO,
ETICA_VERSAO_NOME, ETICA_MINIMO, ETICA_OBRIGATORIA=1. Port 0 picks a free one.
"""
import argparse
import copy
import hashlib
import json
import os
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
RAIZ = os.path.dirname(AQUI)
MAX_FALHAS = 5


def mod11(s):
    soma, mult = 0, 2
    for c in reversed(s):
        soma += int(c) * mult
        mult = 2 if mult == 9 else mult + 1
    return soma


def boleto_valido(b):
    if len(b) != 44 or b[3] != "9":
        return False
    dv = 11 - mod11(b[:4] + b[5:]) % 11
    return (1 if dv in (0, 10, 11) else dv) == int(b[4])


def chave_valida(k):
    if len(k) != 44 or k[20:22] not in ("55", "65"):
        return False
    r = mod11(k[:43]) % 11
    return (0 if r < 2 else 11 - r) == int(k[43])


def linha_para_barras(l):
    return l[0:4] + l[32] + l[33:47] + l[4:9] + l[10:20] + l[21:31]


def agora():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(t):
    return t.isoformat().replace("+00:00", "Z")


class Erro(Exception):
    def __init__(self, status, msg):
        super().__init__(msg)
        self.status, self.msg = status, msg


class Etica:
    def __init__(self, args):
        with open(args.dados, encoding="utf-8") as f:
            d = json.load(f)
        self.usuarios = d["usuarios"]
        self.boletos = d["boletos"]
        self.nfs = d["nfs"]
        self.pedidos = {p["cpvnid"]: copy.deepcopy(p) for p in d["pedidos"]}
        self.historico = list(d.get("historico", []))
        self.tokens, self.falhas, self.liberados = {}, {}, set()
        self.lock = threading.Lock()
        self.minimo = args.minimo
        self.apk = None
        try:
            with open(args.apk, "rb") as f:
                self.apk = f.read()
        except OSError:
            print(f"etica: APK {args.apk} não encontrado", file=sys.stderr)
        self.versao = {
            "codigo": args.versao_codigo, "nome": args.versao_nome,
            "url": f"/apk/caixa-{args.versao_codigo}.apk",
            "sha256": hashlib.sha256(self.apk).hexdigest() if self.apk is not None else "",
            "obrigatoria": args.obrigatoria,
            "notas": f"Versão {args.versao_nome}.",
            "minimo": args.minimo,
        }

    # --- consultas ---
    def boleto_do(self, cpvnid):
        return next((b for b in self.boletos if cpvnid in b["pedidos"]), None)

    def grupo(self, tipo, rotulo, cpvnids, boleto=None):
        peds = [self.pedidos[c] for c in cpvnids if c in self.pedidos]
        peds = [p for p in peds if p["apto"]] + [p for p in peds if not p["apto"]]
        info = {"boleto": boleto["numero"], "valor": boleto["valor"],
                "vencimento": boleto["vencimento"]} if boleto else None
        return {"tipo": tipo, "rotulo": rotulo, "boleto": info,
                "pedidos": [copy.deepcopy(p) for p in peds]}

    def grupo_boleto(self, b, cpvnids=None):
        return self.grupo("boleto", f"Boleto {b['numero']}", cpvnids or b["pedidos"], b)

    def buscar(self, texto):
        d = re.sub(r"\D", "", texto or "")
        if len(d) == 47:
            d = linha_para_barras(d)
            if not boleto_valido(d):
                return None, []
        if len(d) == 44 and boleto_valido(d):
            b = next((b for b in self.boletos if b["barras"] == d), None)
            cod = {"tipo": "boleto", "barras": d, "banco": d[:3],
                   "nosso_numero": b["numero"] if b else None}
            return cod, [self.grupo_boleto(b)] if b else []
        if len(d) == 44 and chave_valida(d):
            cod = {"tipo": "nfe", "chave": d, "nf": int(d[25:34]), "serie": int(d[22:25])}
            nf = next((n for n in self.nfs if n["chave"] == d), None)
            if not nf:
                return cod, []
            return cod, [self.grupo("nf", f"Nota fiscal {nf['numero']}", nf["pedidos"])]
        if not 1 <= len(d) <= 10:
            return None, []
        n = int(d)
        grupos, por_doc = [], {}
        for p in self.pedidos.values():
            b = self.boleto_do(p["cpvnid"])
            if n != p["pedido"] and n not in p["nfs"] and not (b and b["numero"] == n):
                continue
            if b:
                chave = ("boleto", b["numero"])
            elif p["nfs"]:
                chave = ("nf", n if n in p["nfs"] else p["nfs"][0])
            else:
                chave = ("pedido", p["pedido"])
            por_doc.setdefault(chave, []).append(p["cpvnid"])
        for (tipo, num), cpvnids in por_doc.items():
            if tipo == "boleto":
                b = next(b for b in self.boletos if b["numero"] == num)
                grupos.append(self.grupo_boleto(b, cpvnids))
            else:
                rot = "Nota fiscal" if tipo == "nf" else "Pedido"
                grupos.append(self.grupo(tipo, f"{rot} {num}", cpvnids))
        return {"tipo": "numero", "numero": n}, grupos

    # --- ações ---
    def login(self, corpo):
        login = str(corpo.get("usuario") or "").strip().lower()
        senha = str(corpo.get("senha") or "")
        with self.lock:
            u = next((u for u in self.usuarios if u["login"].lower() == login), None)
            if u and u["senha"] == senha:
                self.falhas.pop(login, None)
                token = secrets.token_hex(24)
                expira = agora() + timedelta(hours=12)
                self.tokens[token] = (u, expira)
                return 200, {"token": token, "expira_em": iso(expira),
                             "usuario": {"nome": u["nome"], "login": u["login"]}}
            self.falhas[login] = self.falhas.get(login, 0) + 1
            if self.falhas[login] > MAX_FALHAS:
                raise Erro(429, "Muitas tentativas. Aguarde 15 minutos.")
        raise Erro(401, "Usuário ou senha inválidos.")

    def usuario(self, auth):
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        with self.lock:
            u, expira = self.tokens.get(token, (None, None))
            if u and expira > agora():
                return u
            self.tokens.pop(token, None)
        raise Erro(401, "Sessão expirada. Entre de novo.")

    def liberar(self, u, corpo):
        try:
            cpvnid = int(corpo.get("cpvnid"))
        except (TypeError, ValueError):
            raise Erro(400, "Informe o pedido (cpvnid).")
        with self.lock:
            p = self.pedidos.get(cpvnid)
            if not p:
                raise Erro(404, f"Pedido {cpvnid} não encontrado.")
            _, grupos = self.buscar(str(corpo.get("codigo") or ""))
            if not any(x["cpvnid"] == cpvnid for g in grupos for x in g["pedidos"]):
                raise Erro(409, "Esse pedido não corresponde ao código lido.")
            if cpvnid in self.liberados:
                res, msg = "ja_efetivado", f"Pedido {p['pedido']} já estava liberado na Ética."
            elif not p["apto"]:
                raise Erro(422, f"Pedido {p['pedido']} não está pronto para liberar: {p['situacao']}.")
            else:
                p["apto"], p["situacao"] = False, "Material liberado"
                self.liberados.add(cpvnid)
                res, msg = "liberado", f"Pedido {p['pedido']} liberado."
            ap = corpo.get("aparelho") if isinstance(corpo.get("aparelho"), dict) else {}
            b = self.boleto_do(cpvnid)
            self.historico.append({
                "em": iso(agora()), "usuario": u["nome"], "pedido": p["pedido"],
                "cliente": p["cliente"], "razao_social": p["razao_social"], "org": p["org"],
                "valor": p["valor"], "nf": p["nfs"][0] if p["nfs"] else None,
                "boleto": b["numero"] if b else None, "assinado": bool(corpo.get("assinado")),
                "resultado": res, "msg": msg,
                "aparelho": str(ap.get("modelo") or ap.get("id") or ""),
            })
            return {"resultado": res, "msg": msg, "pedido": copy.deepcopy(p)}

    def consultar_historico(self, q, limite):
        q = q.strip()
        with self.lock:
            itens = sorted(reversed(self.historico), key=lambda h: h["em"], reverse=True)
        if q:
            n = int(q) if q.isdigit() else None
            itens = [h for h in itens
                     if q.lower() in (h.get("cliente") or "").lower()
                     or q.lower() in (h.get("razao_social") or "").lower()
                     or (n is not None and n in (h.get("pedido"), h.get("nf"), h.get("boleto")))]
        return itens[:max(limite, 0)]


class Handler(BaseHTTPRequestHandler):
    etica = None
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def responder(self, status, corpo, tipo="application/json; charset=utf-8"):
        dados = corpo if isinstance(corpo, bytes) else json.dumps(corpo, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(dados)

    def corpo(self):
        texto = self.bruto.decode("utf-8", "replace")
        if not texto.strip():
            return {}
        try:
            obj = json.loads(texto)
        except ValueError:
            raise Erro(400, "JSON inválido.")
        if not isinstance(obj, dict):
            raise Erro(400, "JSON inválido.")
        return obj

    def tratar(self):
        e = self.etica
        url = urlsplit(self.path)
        caminho = url.path.rstrip("/") or "/"
        qs = {k: v[-1] for k, v in parse_qs(url.query).items()}
        cod = (self.headers.get("X-App-Codigo") or "").strip()
        if e.minimo > 0 and re.fullmatch(r"-?\d+", cod) and int(cod) < e.minimo:
            return 426, {"msg": f"Esta versão do app não é mais aceita. "
                                f"Atualize para a versão {e.versao['nome']}.",
                         "minimo": e.minimo, "versao": e.versao}
        rota = (self.command, caminho)
        if rota == ("GET", "/versao"):
            return 200, {"versao": e.versao}
        if self.command == "GET" and caminho == e.versao["url"]:
            if e.apk is None:
                raise Erro(404, "Arquivo da atualização não encontrado.")
            return 200, e.apk
        if rota == ("POST", "/login"):
            return e.login(self.corpo())
        if rota == ("POST", "/logout"):
            auth = self.headers.get("Authorization") or ""
            with e.lock:
                e.tokens.pop(auth[7:].strip(), None)
            return 200, {"ok": True}
        if rota not in {("GET", "/buscar"), ("POST", "/liberar"), ("GET", "/historico")}:
            raise Erro(404, f"Caminho não encontrado: {self.command} {url.path}")
        u = e.usuario(self.headers.get("Authorization") or "")
        if caminho == "/buscar":
            with e.lock:
                cod, grupos = e.buscar(qs.get("codigo", ""))
            return 200, {"codigo": cod, "grupos": grupos}
        if caminho == "/liberar":
            return 200, e.liberar(u, self.corpo())
        try:
            limite = int(qs.get("limite") or 100)
        except ValueError:
            raise Erro(400, "Limite inválido.")
        return 200, {"historico": e.consultar_historico(qs.get("q", ""), limite)}

    def atender(self):
        try:
            n = int(self.headers.get("Content-Length") or 0)
            self.bruto = self.rfile.read(n) if n > 0 else b""
            status, corpo = self.tratar()
        except Erro as x:
            status, corpo = x.status, {"msg": x.msg}
        except Exception as x:
            print(f"etica: erro em {self.command} {self.path}: {x!r}", file=sys.stderr)
            status, corpo = 500, {"msg": "Erro interno do servidor."}
        if isinstance(corpo, bytes):
            self.responder(status, corpo, "application/vnd.android.package-archive")
        else:
            self.responder(status, corpo)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = atender


def main():
    env = os.environ.get
    ap = argparse.ArgumentParser(description="Stand-in for the Ética ERP server.")
    ap.add_argument("--porta", type=int, default=int(env("ETICA_PORTA", 8080)))
    ap.add_argument("--dados", default=env("ETICA_DADOS", os.path.join(AQUI, "dados.json")))
    ap.add_argument("--apk", default=env("ETICA_APK", os.path.join(RAIZ, "target", "caixa-2.apk")))
    ap.add_argument("--versao-codigo", type=int, default=int(env("ETICA_VERSAO_CODIGO", 2)))
    ap.add_argument("--versao-nome", default=env("ETICA_VERSAO_NOME", "1.0.1"))
    ap.add_argument("--minimo", type=int, default=int(env("ETICA_MINIMO", 0)))
    ap.add_argument("--obrigatoria", action="store_true",
                    default=env("ETICA_OBRIGATORIA", "").lower() in ("1", "true", "sim", "s"))
    args = ap.parse_args()
    Handler.etica = Etica(args)
    srv = ThreadingHTTPServer(("127.0.0.1", args.porta), Handler)
    srv.daemon_threads = True
    print(f"etica: ouvindo em http://127.0.0.1:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
