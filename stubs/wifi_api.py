#!/usr/bin/env python3
"""Stand-in for the buyer Wi-Fi API, which can't be had here: serves 127.0.0.1 on the port given.
POST /api/v1/buyer/wifi/{id} marks wifi {id} connected for the bearer token, PUT marks it
disconnected; the answer is JSON {"status": ...}. It is reached as a proxy, so the request line
holds the absolute URL. Usage: python3 stubs/wifi_api.py PORT"""
import json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit

connected = set()  # (token, wifi id)


class Handler(BaseHTTPRequestHandler):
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


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
