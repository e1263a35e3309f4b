#!/usr/bin/env python3
"""Local stand-in for the AI model endpoint that obsavia's AI view (service/Ai.kt) calls.

Not a model: it drafts a commit message from the changed paths listed in the request's input
text (the staged snapshot obsavia sends), so the AI view can be tried and tested offline.
It speaks both protocols of service/AiModelRequest.kt on any path:
  - Responses: a POST body with "input"     -> {"status": "completed", "output": [message of output_text]}
  - Chat Completions: a body with "messages" -> {"choices": [{"message": {...}, "finish_reason": "stop"}]}
Usage: python3 stubs/ai_server.py PORT [--token TOKEN]
  PORT 0 picks a free port; the first line printed is the endpoint URL to type in the AI view.
  With --token, a request without "Authorization: Bearer TOKEN" is answered 401.
Python 3 standard library only.
"""
import json
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERBS = {"ADD": "Add", "MODIFY": "Update", "DELETE": "Remove", "RENAME": "Rename", "COPY": "Copy"}
# A changed path heading in the snapshot, e.g. `MODIFY "src/a.txt"` (the path is JSON-quoted).
HEADING = re.compile(r'^(ADD|MODIFY|DELETE|RENAME|COPY) (".*")$')


def draft(text):
    """A subject and body built from the snapshot's changed paths and their diff line counts."""
    changes = []  # [verb, path, added, removed]
    for line in text.splitlines():
        match = HEADING.match(line)
        if match:
            changes.append([match.group(1), json.loads(match.group(2)), 0, 0])
        elif changes and line.startswith("+") and not line.startswith("+++"):
            changes[-1][2] += 1
        elif changes and line.startswith("-") and not line.startswith("---"):
            changes[-1][3] += 1
    if not changes:
        subject, body = "Update files", ["No changed paths were listed in the snapshot."]
    else:
        verbs = {c[0] for c in changes}
        verb = VERBS[verbs.pop()] if len(verbs) == 1 else "Update"
        if len(changes) == 1:
            subject = f"{verb} {changes[0][1].rsplit('/', 1)[-1]}"
        else:
            subject = f"{verb} {len(changes)} files"
        body = [f"- {VERBS[v].lower()} {p} (+{a} -{r})" for v, p, a, r in changes]
    if "[PARTIAL SNAPSHOT" in text:
        body.append("The snapshot was partial; some changes may not be described.")
    return subject + "\n\n" + "\n".join(body)


class Handler(BaseHTTPRequestHandler):
    token = None

    def reply(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, message):
        self.reply(status, {"error": {"message": message, "type": "invalid_request_error"}})

    def do_GET(self):
        self.fail(405, "Use POST")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.token is not None and self.headers.get("Authorization") != f"Bearer {self.token}":
            return self.fail(401, "Invalid token")
        try:
            request = json.loads(body)
        except ValueError:
            return self.fail(400, "Body is not JSON")
        model = request.get("model") or "stub"
        stamp = int(time.time())
        if isinstance(request.get("input"), str):
            self.reply(200, {
                "id": f"resp_stub_{stamp}", "object": "response", "created_at": stamp, "model": model,
                "status": "completed",
                "output": [{"type": "message", "id": f"msg_stub_{stamp}", "status": "completed", "role": "assistant",
                            "content": [{"type": "output_text", "text": draft(request["input"]), "annotations": []}]}],
            })
        elif isinstance(request.get("messages"), list):
            text = "\n".join(m.get("content", "") for m in request["messages"]
                             if isinstance(m, dict) and m.get("role") == "user" and isinstance(m.get("content"), str))
            self.reply(200, {
                "id": f"chatcmpl-stub-{stamp}", "object": "chat.completion", "created": stamp, "model": model,
                "choices": [{"index": 0, "message": {"role": "assistant", "content": draft(text)},
                             "finish_reason": "stop"}],
            })
        else:
            self.fail(400, 'Body needs "input" (Responses) or "messages" (Chat Completions)')

    def log_message(self, format, *args):
        sys.stderr.write("ai_server: " + format % args + "\n")


def main(argv):
    if not argv or argv[0].startswith("-"):
        sys.exit(__doc__)
    if "--token" in argv:
        Handler.token = argv[argv.index("--token") + 1]
    server = ThreadingHTTPServer(("127.0.0.1", int(argv[0])), Handler)
    print(f"http://localhost:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
