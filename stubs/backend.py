#!/usr/bin/env python3
"""Stand-in for the app's backend at BASE_URL, which can't be had here. It can't reach the video site
either, so it answers from the link alone: the details are derived from the video id and @handle in
the link, and the media (a solid PNG cover, placeholder bytes for video and audio) are served by itself.

    python3 stubs/backend.py PORT     (listens on 127.0.0.1:PORT; stop it with Ctrl-C or kill)
"""
import hashlib
import json
import re
import struct
import sys
import urllib.parse
import urllib.request
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LINK = re.compile(r"^https?://(?:[a-z0-9-]+\.)*tiktok\.com/(?:@([\w.-]+)/video/(\d+)|([A-Za-z0-9]+))/?(?:[?#].*)?$", re.I)


def png(rgb, size=64):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def details(link, base):
    match = LINK.match(link or "")
    if not match:
        return None
    handle, video_id = match.group(1) or "user", match.group(2) or match.group(3)
    n = int(hashlib.sha256(video_id.encode()).hexdigest(), 16)
    media = f"{base}/media/{video_id}"
    return {
        "title": f"Video {video_id} by @{handle}",
        "author": handle,
        "authorHandle": handle,
        "cover": f"{media}.png",
        "views": n % 9_000_000 + 1000,
        "likes": n % 90_000 + 10,
        "duration": n % 170 + 10,
        "downloads": {
            "videoHD": f"{media}-hd.mp4",
            "videoSD": f"{media}-sd.mp4",
            "audio": f"{media}.mp3",
            "audioInfo": {"title": f"Original sound - {handle}", "author": handle},
        },
    }


class Backend(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, value):
        self.send(status, json.dumps(value).encode())

    def do_POST(self):
        if self.path != "/api/fetch":
            return self.send_json(404, {"success": False, "error": "Not found"})
        try:
            link = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0)))).get("url")
        except (ValueError, AttributeError):
            return self.send_json(400, {"success": False, "error": "Request body must be JSON with a url"})
        data = details(link, f"http://{self.headers['Host']}")
        if data is None:
            return self.send_json(200, {"success": False, "error": "Could not find a video in this link"})
        self.send_json(200, {"success": True, "data": data})

    def do_GET(self):
        path, _, query = self.path.partition("?")
        if path.startswith("/media/"):
            name = path[len("/media/"):]
            if name.endswith(".png"):
                return self.send(200, png((0x3F, 0x51, 0xB5)), "image/png")
            kind = "audio/mpeg" if name.endswith(".mp3") else "video/mp4"
            return self.send(200, f"placeholder media for {name}\n".encode(), kind)
        if path == "/api/download":
            params = urllib.parse.parse_qs(query)
            url, filename = params.get("url", [""])[0], params.get("filename", ["download"])[0]
            ext = "mp3" if params.get("type", [""])[0] == "audio" else "mp4"
            if not url.startswith(f"http://{self.headers['Host']}/media/"):
                return self.send_json(400, {"success": False, "error": "Unknown media URL"})
            with urllib.request.urlopen(url) as media:
                body, kind = media.read(), media.headers["Content-Type"]
            return self.send(200, body, kind, [("Content-Disposition", f"attachment; filename*=UTF-8''{urllib.parse.quote(f'{filename}.{ext}')}")])
        self.send_json(404, {"success": False, "error": "Not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Backend).serve_forever()
