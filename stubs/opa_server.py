"""Stand-in for Open Policy Agent's Data API (OPA itself is not served here).

Usage: python3 stubs/opa_server.py POLICY [PORT]

Listens on 127.0.0.1 (port 8181 unless given; 0 takes a free one) and prints the port
it listens on. POLICY is a JSON file that takes the place of a Rego policy: one entry per
user name, each with any of "hide" (names the user may not see), "deny" (rule names the
user may not pass), "mask" (column name to SQL expression) and "rows" (table name to SQL
expression). POST /v1/data/rules/<rule> with {"input": {...}} answers {"result": ...}.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PREFIX = "/v1/data/rules/"
LISTS = ("catalogs", "schemata", "tables", "columns")


def decide(policy, rule, inp):
    user = inp.get("user")
    entry = policy.get(user, {})
    if rule != "main":
        return {"deny": rule in entry.get("deny", []), "reason": f"{user} may not {rule}"}
    hidden = set(entry.get("hide", []))
    found = {key: [name for name in inp[key] if name not in hidden] for key in LISTS if key in inp}
    found["mask"] = {c: e for c, e in entry.get("mask", {}).items() if c in inp.get("columns", [])}
    found["rows"] = {t: e for t, e in entry.get("rows", {}).items() if t in inp.get("tables", [])}
    return {"deny": False, "filter": found}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        rule = self.path[len(PREFIX):]
        if not self.path.startswith(PREFIX) or not rule or "/" in rule:
            return self.send_error(404)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send_error(400)
        answer = json.dumps({"result": decide(self.server.policy, rule, body.get("input", {}))}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    def do_GET(self):
        self.send_error(404)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8181), Handler)
    with open(sys.argv[1]) as f:
        server.policy = json.load(f)
    print(server.server_address[1], flush=True)
    server.serve_forever()
