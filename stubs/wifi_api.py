#!/usr/bin/env python3
"""Stand-in for the buyer Wi-Fi API, which can't be had here: serves 127.0.0.1 on the port given.
POST /api/v1/buyer/wifi/{id} marks wifi {id} connected for the bearer token, PUT marks it
disconnected; the answer is JSON {"status": ...}. It is reached as the HTTPS proxy: it answers
CONNECT, then speaks TLS with the certificate and key given on the tunnel.
Usage: python3 stubs/wifi_api.py PORT CERT KEY"""
import json, re, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

connected = set()  # (token, wifi id)


tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(sys.argv[2], sys.argv[3])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")

    def answer(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        match = re.fullmatch(r"/api/v1/buyer/wifi/([^/]+)", urlsplit(self.path).path)
        wifi = match.group(1) if match else "-"
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""
        if not token:
            status = 401
        elif not match:
            status = 404
        elif self.command == "POST":
            connected.add((token, wifi))
            status = 200
        elif (token, wifi) in connected:
            connected.remove((token, wifi))
            status = 200
        else:
            status = 404
        print(f"wifi_api: {self.command} {wifi} token={token or '-'} -> {status}", flush=True)
        body = json.dumps({"status": status}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_PUT = answer

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
