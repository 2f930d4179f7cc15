#!/usr/bin/env python3
"""Bananabox stand-in: a small working replacement for the Bananabox server the app talks to
(data/remote/BananaboxApi.kt), for running and trying the app on this machine.

It keeps its entries in memory and does the server's bookkeeping for real: uploads become
entries, a background "transcriber" moves each entry from queued through processing to
transcribed with a text derived from the uploaded bytes (the real server runs handwriting
recognition; this stand-in does not), edits need a matching If-Match, and entries are filed,
re-transcribed and discarded. Every request needs the X-API-Key given at start.

    python3 stubs/bananabox_stub.py --port 8765 --api-key KEY [--transcribe-delay 1.0]
"""
import argparse
import datetime
import email.parser
import email.policy
import hashlib
import json
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/api/vault/v1/bananabox/"


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).replace(microsecond=0).isoformat()


class Store:
    def __init__(self, transcribe_delay):
        self.lock = threading.Condition()
        self.entries = {}
        self.delay = transcribe_delay
        threading.Thread(target=self._transcriber, daemon=True).start()

    def add(self, image):
        with self.lock:
            entry_id = uuid.uuid4().hex[:12]
            self.entries[entry_id] = {
                "id": entry_id, "image": entry_id + ".jpg", "bytes": image, "status": "queued",
                "created_at": now_iso(), "processed_at": None, "entry_date": None,
                "text": "", "instruction": None, "rev": 1, "filed_path": None,
            }
            self.lock.notify_all()
            return self.entries[entry_id]

    def touch(self, entry):
        entry["rev"] += 1

    def _transcriber(self):
        while True:
            with self.lock:
                while not (queued := [e for e in self.entries.values() if e["status"] == "queued"]):
                    self.lock.wait()
                entry = min(queued, key=lambda e: e["created_at"])
                entry["status"] = "processing"
                self.touch(entry)
            time.sleep(self.delay)
            with self.lock:
                if self.entries.get(entry["id"]) is not entry or entry["status"] != "processing":
                    continue
                data = entry["bytes"]
                text = "Page of %d bytes, digest %s." % (len(data), hashlib.sha256(data).hexdigest()[:12])
                if entry["instruction"]:
                    text += "\nInstruction: " + entry["instruction"]
                entry.update(status="transcribed", text=text, processed_at=now_iso(),
                             entry_date=datetime.date.today().isoformat())
                self.touch(entry)


def etag(entry):
    return "%s-r%d" % (entry["id"], entry["rev"])


def queue_item(e):
    return {
        "id": e["id"], "image": e["image"], "status": e["status"], "created_at": e["created_at"],
        "processed_at": e["processed_at"], "entry_date": e["entry_date"],
        "date_missing": e["status"] == "transcribed" and not e["entry_date"],
        "entry_path": e["filed_path"], "error": None,
        "preview": e["text"].splitlines()[0][:80] if e["text"] else None,
    }


def detail(e):
    return {
        "id": e["id"], "text": e["text"], "metadata": {"bytes": len(e["bytes"])},
        "image_path": e["image"], "status": e["status"], "entry_date": e["entry_date"],
        "date_missing": not e["entry_date"], "created_at": e["created_at"],
        "processed_at": e["processed_at"], "etag": etag(e), "instruction": e["instruction"],
    }


class Handler(BaseHTTPRequestHandler):
    store = None
    api_key = None

    def log_message(self, fmt, *args):
        print("stub: " + fmt % args, flush=True)

    def send(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def json_body(self):
        raw = self.body()
        return json.loads(raw) if raw else {}

    def route(self, method):
        if self.headers.get("X-API-Key") != self.api_key:
            return self.send(401, {"detail": "invalid or missing API key"})
        url = urlparse(self.path)
        if not url.path.startswith(PREFIX):
            return self.send(404, {"detail": "not found"})
        parts = url.path[len(PREFIX):].strip("/").split("/")
        store = self.store
        with store.lock:
            if method == "GET" and parts == ["status"]:
                counts = {s: 0 for s in ("queued", "processing", "transcribed")}
                for e in store.entries.values():
                    if e["status"] in counts:
                        counts[e["status"]] += 1
                return self.send(200, dict(counts, total=len(store.entries)))
            if method == "GET" and parts == ["queue"]:
                query = parse_qs(url.query)
                status = query.get("status", [None])[0]
                limit = int(query.get("limit", ["50"])[0])
                offset = int(query.get("offset", ["0"])[0])
                items = sorted((e for e in store.entries.values() if status in (None, e["status"])),
                               key=lambda e: e["created_at"])
                return self.send(200, {"items": [queue_item(e) for e in items[offset:offset + limit]],
                                       "total": len(items)})
            if method == "POST" and parts == ["upload"]:
                image = self.multipart_image()
                if image is None:
                    return self.send(400, {"detail": "multipart field 'image' is required"})
                entry = store.add(image)
                return self.send(200, {"id": entry["id"], "status": entry["status"]})
            if len(parts) >= 2 and parts[0] in ("entries", "images"):
                entry = store.entries.get(parts[1])
                if entry is None:
                    return self.send(404, {"detail": "unknown entry"})
                return self.entry_route(method, parts[0], parts[2:], entry)
        return self.send(404, {"detail": "not found"})

    def entry_route(self, method, kind, rest, entry):
        store = self.store
        if kind == "images" and method == "GET" and not rest:
            return self.send(200, entry["bytes"], "image/jpeg")
        if kind != "entries":
            return self.send(404, {"detail": "not found"})
        if method == "GET" and not rest:
            return self.send(200, detail(entry))
        if method == "PUT" and not rest:
            match = self.headers.get("If-Match")
            if not match:
                return self.send(428, {"detail": "If-Match required"})
            if match != etag(entry):
                return self.send(409, {"detail": "stale etag", "etag": etag(entry)})
            change = self.json_body()
            if "text" in change and change["text"] is not None:
                entry["text"] = change["text"]
            if "entry_date" in change and change["entry_date"] is not None:
                entry["entry_date"] = change["entry_date"]
            store.touch(entry)
            return self.send(200, {"id": entry["id"], "status": entry["status"], "etag": etag(entry)})
        if method == "POST" and rest == ["file"]:
            req = self.json_body()
            folder, title = req.get("destination_folder"), req.get("title")
            if not folder or not title:
                return self.send(400, {"detail": "destination_folder and title are required"})
            safe = re.sub(r"[\\/]+", "-", title)
            entry.update(status="filed", filed_path="%s/%s.md" % (folder.rstrip("/"), safe))
            store.touch(entry)
            return self.send(200, {"filed_path": entry["filed_path"], "status": "filed",
                                   "attachment_path": "%s/attachments/%s" % (folder.rstrip("/"), entry["image"])})
        if method == "POST" and rest == ["retranscribe"]:
            entry.update(status="queued", instruction=self.json_body().get("instruction"))
            store.touch(entry)
            store.lock.notify_all()
            return self.send(200, {"id": entry["id"], "status": entry["status"]})
        if method == "DELETE" and not rest:
            del store.entries[entry["id"]]
            return self.send(200, {"id": entry["id"], "status": "discarded"})
        return self.send(404, {"detail": "not found"})

    def multipart_image(self):
        content_type = self.headers.get("Content-Type", "")
        if not content_type.startswith("multipart/form-data"):
            return None
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + self.body())
        for part in message.iter_parts():
            if part.get_param("name", header="content-disposition") == "image":
                return part.get_payload(decode=True)
        return None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--transcribe-delay", type=float, default=1.0)
    args = parser.parse_args()
    Handler.store = Store(args.transcribe_delay)
    Handler.api_key = args.api_key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Bananabox stand-in on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
