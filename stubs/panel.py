#!/usr/bin/env python3
"""Stand-in for an IPTV panel, which can't be had here: its player API and its stream paths.

Serves the data in stubs/panel.json on 127.0.0.1:  python3 stubs/panel.py PORT
(0 takes a free port); prints the port it listens on, then logs each request.
Every stream is stubs/clip.ts, a 2 s black, silent clip; for .m3u8 a playlist of that clip.
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "panel.json")) as f:
    DATA = json.load(f)
with open(os.path.join(HERE, "clip.ts"), "rb") as f:
    CLIP = f.read()


def authorised(user, password):
    return user in DATA["users"] and DATA["users"][user] == password


def episodes(series):
    eps = series["episodes"]
    seasons = eps.values() if isinstance(eps, dict) else eps
    return [e for season in seasons for e in season]


def api(q):
    """The answer to /player_api.php, or None for an unknown action or series."""
    if not authorised(q.get("username"), q.get("password")):
        return {"user_info": {"auth": 0}}
    action = q.get("action")
    if action is None:
        return {"user_info": {"auth": 1, "username": q["username"]}}
    if action == "get_series_info":
        found = [s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id")]
        return {"info": {"name": found[0]["name"]}, "episodes": found[0]["episodes"]} if found else None
    items = DATA.get(action[len("get_"):]) if action.startswith("get_") else None
    if items is None or action.endswith("_categories"):
        return items
    cat = q.get("category_id")
    return [{k: v for k, v in i.items() if k != "episodes"} for i in items if cat is None or i["category_id"] == cat]


def stream_ids(kind):
    if kind == "live":
        return {str(s["stream_id"]) for s in DATA["live_streams"]}
    if kind == "movie":
        return {str(s["stream_id"]) for s in DATA["vod_streams"]}
    return {str(e["id"]) for s in DATA["series"] for e in episodes(s)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.split("/")[1:]]
        if parts == ["player_api.php"]:
            answer = api(dict(parse_qsl(url.query)))
            if answer is None:
                return self.send_error(404)
            return self.reply(json.dumps(answer).encode(), "application/json")
        if len(parts) != 4 or parts[0] not in ("live", "movie", "series") or not authorised(parts[1], parts[2]):
            return self.send_error(404)
        sid, _, ext = parts[3].rpartition(".")
        if sid not in stream_ids(parts[0]):
            return self.send_error(404)
        if ext == "m3u8":
            playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n" \
                       f"#EXTINF:2.0,\n{sid}.ts\n#EXT-X-ENDLIST\n"
            return self.reply(playlist.encode(), "application/vnd.apple.mpegurl")
        self.reply(CLIP, "video/mp2t")

    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
