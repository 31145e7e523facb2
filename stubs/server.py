# Stand-in for the music server, written from the desktop client's calls only
# (src/main/java/win/taptap/musicmanager/client/api/ApiClient.kt and its models).
# Python 3 standard library; all state lives in memory, per user, behind one lock.
# Usage: python3 stubs/server.py [--port 8080] [--host 127.0.0.1] [--data DIR] [--user NAME:PASSWORD ...]

import argparse, json, os, re, secrets, sys, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

INFO = {"defaultSource": "deezer", "deezerQuality": 0, "loudnessEnabled": True,
        "loudnessTargetLufs": -16.0, "clientLogRetentionDays": 14}
LOCK = threading.Lock()
USERS = {}     # name -> {"password", "id", "moods": {id: mood}, "library": {songId: song}, "logs": [...]}
TOKENS = {}    # token -> user name
CATALOG = []   # entries of catalog.json, plus "bytes", "first" (frame header), "start", "duration"

class Reply:
    """A reply other than a plain 200 JSON value: a status, and JSON value or raw bytes."""
    def __init__(self, status, value=None, raw=None, ctype="application/json"):
        self.status, self.value, self.raw, self.ctype = status, value, raw, ctype

class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message

def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def parse_time(text):
    return datetime.strptime(text, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc).timestamp()


# ---- MP3 frames ---------------------------------------------------------------------------------

# MPEG Layer III only (what an .mp3 holds); tables keyed by the header's version bits.
BITRATES = {3: [32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320],  # MPEG-1
            2: [8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]}   # MPEG-2 (and 2.5)
BITRATES[0] = BITRATES[2]
SAMPLERATES = {3: [44100, 48000, 32000], 2: [22050, 24000, 16000], 0: [11025, 12000, 8000]}

def frame_header(data, pos):
    """Decodes the Layer III frame header at pos, or returns None if there is no valid one."""
    if pos + 4 > len(data) or data[pos] != 0xFF or data[pos + 1] & 0xE6 != 0xE2:  # 11 sync bits, layer III
        return None
    version, br_index, sr_index = (data[pos + 1] >> 3) & 3, data[pos + 2] >> 4, (data[pos + 2] >> 2) & 3
    if version == 1 or br_index in (0, 15) or sr_index == 3:
        return None
    kbps, rate = BITRATES[version][br_index - 1], SAMPLERATES[version][sr_index]
    samples = 1152 if version == 3 else 576
    length = samples // 8 * kbps * 1000 // rate + ((data[pos + 2] >> 1) & 1)
    return {"version": version, "rate": rate, "kbps": kbps, "samples": samples, "length": length}

def audio_start(data):
    """Offset of the first byte after an ID3v2 tag (0 when there is none)."""
    if data[:3] == b"ID3" and len(data) >= 10:
        size = 0
        for b in data[6:10]:
            size = (size << 7) | (b & 0x7F)
        return 10 + size + (10 if data[5] & 0x10 else 0)
    return 0

def valid_frame_at(data, pos, first):
    """A frame header at pos consistent with the first frame, followed by another frame or the end."""
    h = frame_header(data, pos)
    if not h or (h["version"], h["rate"]) != (first["version"], first["rate"]):
        return False
    nxt = pos + h["length"]
    return nxt + 4 > len(data) or frame_header(data, nxt) is not None

def scan_mp3(data):
    """(first frame header, its offset, whole seconds) from walking the frames."""
    start = audio_start(data)
    first = frame_header(data, start)
    if not first:
        raise ValueError("no MPEG frame at start of audio")
    pos, samples = start, 0
    while (h := frame_header(data, pos)) and pos + h["length"] <= len(data):
        samples += h["samples"]
        pos += h["length"]
    return first, start, round(samples / first["rate"])

def stream_offset(entry, seconds):
    """Byte offset of the first frame at or after `seconds` (CBR: bitrate gives the byte position)."""
    data, first = entry["bytes"], entry["first"]
    pos = entry["start"] + seconds * first["kbps"] * 1000 // 8
    while pos + 4 <= len(data) and not valid_frame_at(data, pos, first):
        pos += 1
    return min(pos, len(data))

def load_catalog(folder):
    with open(os.path.join(folder, "catalog.json"), encoding="utf-8") as f:
        entries = json.load(f)
    for e in entries:
        with open(os.path.join(folder, e["file"]), "rb") as f:
            e["bytes"] = f.read()
        e["first"], e["start"], e["duration"] = scan_mp3(e["bytes"])
        e["artworkPath"] = os.path.join(folder, e["artwork"])
    return entries


# ---- views --------------------------------------------------------------------------------------

def song_id(entry):
    return "song-" + entry["externalId"]

def entry_by_external(external_id):
    return next((e for e in CATALOG if e["externalId"] == external_id), None)

def entry_by_song_id(sid):
    return next((e for e in CATALOG if song_id(e) == sid), None)

def make_song(entry, source, host):
    lufs = entry.get("loudnessLufs")
    return {"id": song_id(entry), "source": source, "externalId": entry["externalId"],
            "title": entry["title"], "artist": entry["artist"], "album": entry.get("album"),
            "duration": entry["duration"], "bitRate": entry["first"]["kbps"], "size": len(entry["bytes"]),
            "suffix": "mp3", "thumbnail": f"http://{host}/api/songs/{song_id(entry)}/artwork",
            "loudnessLufs": lufs,
            "gainDb": None if lufs is None else round(INFO["loudnessTargetLufs"] - lufs, 1)}

def library_song(user, entry, source, host):
    """The user's library song for a catalog entry, placing it in the library if needed."""
    return user["library"].setdefault(song_id(entry), make_song(entry, source, host))

def mood_view(m):
    states = [r["state"] for r in m["recs"]]
    keys = ("id", "name", "description", "query", "genres", "source", "collectionPercent",
            "recommendationCount", "recommendationRotationPlays", "refreshHours", "lastDiscoveryAt",
            "createdAt", "changedAt", "lastError")
    view = {k: m[k] for k in keys}
    view.update(recommendationPercent=100 - m["collectionPercent"], songCount=len(m["songs"]),
                recommendationReady=states.count("ready"), recommendationDownloading=states.count("downloading"),
                recommendationFailed=states.count("failed"))
    return view

def detail_view(user, m):
    lib = user["library"]
    return {"mood": mood_view(m),
            "songs": [{"song": lib[s["songId"]], "addedAt": s["addedAt"]} for s in m["songs"]],
            "recommendations": [{**{k: v for k, v in r.items() if k != "songId"}, "song": lib[r["songId"]]}
                                for r in m["recs"]],
            "downloads": m["downloads"]}


# ---- moods --------------------------------------------------------------------------------------

def get_mood(user, mood_id):
    m = user["moods"].get(mood_id)
    if not m:
        raise ApiError(404, "not_found", "Mood not found")
    return m

def in_mood(m, sid):
    return any(s["songId"] == sid for s in m["songs"])

def candidates(m):
    """Catalog entries matching the mood's genres, or the whole catalog if none match."""
    genres = {g.lower() for g in m["genres"]}
    matching = [e for e in CATALOG if e.get("genre", "").lower() in genres]
    return matching or list(CATALOG)

def make_rec(user, m, entry, host, previous=None):
    song = library_song(user, entry, m["source"], host)
    stamp = now()
    return {"source": m["source"], "externalId": entry["externalId"], "title": entry["title"],
            "artist": entry["artist"], "album": entry.get("album"), "duration": entry["duration"],
            "thumbnail": song["thumbnail"], "state": "ready", "songId": song["id"],
            "firstSeen": previous["firstSeen"] if previous else stamp, "lastSeen": stamp,
            "playCount": previous["playCount"] if previous else 0}

def discover(user, m, host):
    """Keeps the picks that still fit, tops them up from the catalog to recommendationCount."""
    pool = [e for e in candidates(m) if not in_mood(m, song_id(e))]
    old = {r["externalId"]: r for r in m["recs"]}
    kept = [e for e in pool if e["externalId"] in old]
    fresh = [e for e in pool if e["externalId"] not in old]
    picks = (kept + fresh)[:m["recommendationCount"]]
    m["recs"] = [make_rec(user, m, e, host, old.get(e["externalId"])) for e in picks]
    m["lastDiscoveryAt"] = now()

def rotate(user, m, host):
    pool = candidates(m)
    picked = [r["externalId"] for r in m["recs"]]
    ids = [e["externalId"] for e in pool]
    start = ids.index(picked[-1]) + 1 if picked and picked[-1] in ids else 0
    order = [e for e in pool[start:] + pool[:start] if not in_mood(m, song_id(e))]
    new = [e for e in order if e["externalId"] not in picked]
    chosen = (new + [e for e in order if e["externalId"] in picked])[:m["recommendationCount"]]
    old = {r["externalId"]: r for r in m["recs"]}
    m["recs"] = [make_rec(user, m, e, host, old.get(e["externalId"])) for e in chosen]
    return sum(1 for e in chosen if e["externalId"] not in old), len(chosen)

def advance_downloads(user, m, host):
    for d in m["downloads"]:
        if d["state"] == "queued":
            d.update(state="downloading", attempts=d["attempts"] + 1)
        elif d["state"] == "downloading":
            song = library_song(user, entry_by_external(d["externalId"]), d["source"], host)
            if not in_mood(m, song["id"]):
                m["songs"].append({"songId": song["id"], "addedAt": now()})
            d.update(state="done", attempts=d["attempts"] + 1, songId=song["id"])

def field(body, key, kind, default=None, required=False):
    value = body.get(key, default)
    if value is None:
        if required:
            raise ApiError(400, "invalid", f"{key} is required")
        return None
    if kind is int and isinstance(value, bool) or not isinstance(value, kind):
        raise ApiError(400, "invalid", f"{key} has the wrong type")
    if kind is list and not all(isinstance(g, str) for g in value):
        raise ApiError(400, "invalid", f"{key} must be a list of strings")
    return value

def check_ranges(m):
    if not 0 <= m["collectionPercent"] <= 100:
        raise ApiError(400, "invalid", "collectionPercent must be between 0 and 100")
    if m["recommendationCount"] < 0 or m["recommendationRotationPlays"] < 0 or m["refreshHours"] < 1:
        raise ApiError(400, "invalid", "Counts must not be negative and refreshHours must be at least 1")

SETTINGS = {"genres": (list, []), "collectionPercent": (int, 50), "recommendationCount": (int, 10),
            "recommendationRotationPlays": (int, 3), "refreshHours": (int, 24)}

def create_mood(user, body, host):
    name = field(body, "name", str, "")
    if not name.strip():
        raise ApiError(400, "invalid", "Name is required")
    stamp = now()
    m = {"id": "mood-" + secrets.token_hex(4), "name": name.strip(),
         "description": field(body, "description", str), "query": field(body, "query", str),
         "source": field(body, "source", str) or "youtube", "lastDiscoveryAt": None, "lastError": None,
         "createdAt": stamp, "changedAt": stamp, "songs": [], "recs": [], "downloads": []}
    for key, (kind, default) in SETTINGS.items():
        m[key] = field(body, key, kind, default)
    check_ranges(m)
    discover(user, m, host)
    user["moods"][m["id"]] = m
    return m

def update_mood(m, body):
    changes = {k: field(body, k, str) for k in ("name", "description", "query", "source")}
    changes.update({k: field(body, k, kind) for k, (kind, _) in SETTINGS.items()})
    changes = {k: v for k, v in changes.items() if v is not None}
    if "name" in changes:
        if not changes["name"].strip():
            raise ApiError(400, "invalid", "Name is required")
        changes["name"] = changes["name"].strip()
    if field(body, "clearDescription", bool, False):
        changes["description"] = None
    if field(body, "clearQuery", bool, False):
        changes["query"] = None
    check_ranges(dict(m, **changes))
    m.update(changes, changedAt=now())

def link_to_id(url):
    """(source, externalId) from a platform link: the v= parameter, else the last path segment."""
    parsed = urlparse(url if "://" in url else "https://" + url)
    external = parse_qs(parsed.query).get("v", [None])[0]
    if not external:
        segments = [s for s in parsed.path.split("/") if s]
        external = unquote(segments[-1]) if segments else None
    return ("deezer" if "deezer" in parsed.netloc.lower() else "youtube"), external

def add_song(user, m, body, host):
    sid, url = field(body, "songId", str), field(body, "url", str)
    source, external = field(body, "source", str), field(body, "externalId", str)
    if sid:
        if sid not in user["library"]:
            raise ApiError(404, "not_found", "Song not found")
    elif external or url:
        from_link = not external
        if from_link:
            source, external = link_to_id(url)
        entry = entry_by_external(external) if external else None
        if not entry:
            raise ApiError(404, "not_found", "Nothing found at that link" if from_link else "Song not found")
        sid, source = song_id(entry), source or "youtube"
        if sid not in user["library"]:
            if not any(d["source"] == source and d["externalId"] == external and d["state"] in ("queued", "downloading")
                       for d in m["downloads"]):
                m["downloads"].append({"source": source, "externalId": external, "state": "queued", "attempts": 0})
            return False, True
    else:
        raise ApiError(400, "invalid", "songId, source and externalId, or url is required")
    if in_mood(m, sid):
        return False, False
    m["songs"].append({"songId": sid, "addedAt": now()})
    m["changedAt"] = now()
    return True, False


# ---- HTTP ---------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "MusicStub/1.0"

    def do_any(self):
        self.handle_api(self.command)
    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = do_any

    def send(self, status, body=b"", ctype="application/json"):
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        try:
            for i in range(0, len(body), 65536):
                self.wfile.write(body[i:i + 65536])
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    def send_json(self, status, value):
        self.send(status, json.dumps(drop_nulls(value)).encode())

    def handle_api(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""  # always read, so keep-alive stays in step
        url = urlparse(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.host = self.headers.get("Host") or "%s:%s" % self.server.server_address[:2]
        try:
            match = next((m for m in (re.fullmatch(p, url.path) for p, _ in ROUTES) if m), None)
            if not match:
                raise ApiError(404, "not_found", "No such path")
            handlers = dict(ROUTES)[match.re.pattern]
            if method not in handlers:
                raise ApiError(405, "method_not_allowed", f"{method} is not allowed here")
            with LOCK:
                user = None if handlers[method] is login else USERS[self.authorize()]
                body = parse_body(raw) if method in ("POST", "PATCH", "PUT") else {}
                args = [unquote(a) for a in match.groups()]
                result = login(body) if user is None else handlers[method](self, user, body, *args)
            result = result if isinstance(result, Reply) else Reply(200, result)
            if result.raw is not None:
                self.send(result.status, result.raw, result.ctype)
            elif result.status == 204:
                self.send(204)
            else:
                self.send_json(result.status, result.value)
        except ApiError as e:
            self.send_json(e.status, {"code": e.code, "message": e.message, "requestId": secrets.token_hex(8)})
        except Exception as e:  # a bug in the stand-in: say so rather than drop the connection
            self.log_error("internal error: %r", e)
            self.send_json(500, {"code": "internal", "message": str(e), "requestId": secrets.token_hex(8)})

    def authorize(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else self.query.get("token")
        if not token or token not in TOKENS:
            raise ApiError(401, "unauthorized", "Sign in first")
        return TOKENS[token]

def parse_body(raw):
    try:
        body = json.loads(raw or b"{}")
    except ValueError:
        raise ApiError(400, "invalid", "Body must be JSON")
    if not isinstance(body, dict):
        raise ApiError(400, "invalid", "Body must be a JSON object")
    return body

def drop_nulls(value):
    if isinstance(value, dict):
        return {k: drop_nulls(v) for k, v in value.items() if v is not None}
    if isinstance(value, list):
        return [drop_nulls(v) for v in value]
    return value

def login(body):
    name, password = body.get("username"), body.get("password")
    if not isinstance(name, str) or not isinstance(password, str):
        raise ApiError(400, "invalid", "username and password are required")
    user = USERS.get(name)
    if not user or not secrets.compare_digest(user["password"], password):
        raise ApiError(401, "invalid_credentials", "Wrong user name or password")
    token = secrets.token_urlsafe(24)
    TOKENS[token] = name
    return {"token": token, "user": {"id": user["id"], "name": name}}

def post_mood(h, user, body):
    return Reply(201, detail_view(user, create_mood(user, body, h.host)))

def get_mood_detail(h, user, body, mood_id):
    m = get_mood(user, mood_id)
    advance_downloads(user, m, h.host)
    return detail_view(user, m)

def patch_mood(h, user, body, mood_id):
    m = get_mood(user, mood_id)
    update_mood(m, body)
    return detail_view(user, m)

def delete_mood(h, user, body, mood_id):
    get_mood(user, mood_id)
    del user["moods"][mood_id]
    return Reply(204)

def rotate_mood(h, user, body, mood_id):
    m = get_mood(user, mood_id)
    rotated, active = rotate(user, m, h.host)
    return {"detail": detail_view(user, m), "rotated": rotated, "active": active}

def refresh_moods(h, user, body):
    for m in user["moods"].values():
        last = m["lastDiscoveryAt"]
        if last is None or parse_time(last) + m["refreshHours"] * 3600 <= time.time():
            discover(user, m, h.host)
    return [mood_view(m) for m in user["moods"].values()]

def post_song(h, user, body, mood_id):
    m = get_mood(user, mood_id)
    added, downloading = add_song(user, m, body, h.host)
    return {"detail": detail_view(user, m), "added": added, "downloading": downloading}

def start_session(h, user, body, mood_id):
    m = get_mood(user, mood_id)
    ids = [s["songId"] for s in m["songs"]]
    ids += [r["songId"] for r in m["recs"] if r["state"] == "ready" and r["songId"] not in ids]
    if not ids:
        raise ApiError(400, "empty_mood", "This mood has no songs yet")
    return {"id": "session-" + secrets.token_hex(6), "moodId": m["id"], "songs": [user["library"][i] for i in ids]}

def search(h, user, body):
    q = h.query.get("q", "").strip().lower()
    try:
        limit = int(h.query.get("limit") or 10)
    except ValueError:
        raise ApiError(400, "invalid", "limit must be a number")
    if limit < 0:
        raise ApiError(400, "invalid", "limit must not be negative")
    source = h.query.get("source") or "youtube"
    mood = user["moods"].get(h.query.get("moodId") or "")
    hits = [e for e in CATALOG if q and (q in e["title"].lower() or q in e["artist"].lower())][:limit]
    results = []
    for e in hits:
        sid = song_id(e)
        owned = sid in user["library"]
        results.append({"source": source, "externalId": e["externalId"], "title": e["title"],
                        "artist": e["artist"], "album": e.get("album"), "duration": e["duration"],
                        "thumbnail": f"http://{h.host}/api/songs/{sid}/artwork", "songId": sid if owned else None,
                        "inMood": bool(mood and in_mood(mood, sid)), "downloaded": owned})
    return results

def library_entry(user, sid):
    if sid not in user["library"]:
        raise ApiError(404, "not_found", "Song not found")
    return entry_by_song_id(sid)

def stream(h, user, body, sid):
    entry = library_entry(user, sid)
    try:
        offset = int(h.query.get("timeOffset") or 0)
    except ValueError:
        raise ApiError(400, "invalid", "timeOffset must be whole seconds")
    start = stream_offset(entry, offset) if offset > 0 else 0
    return Reply(200, raw=entry["bytes"][start:], ctype="audio/mpeg")

def artwork(h, user, body, sid):
    entry = entry_by_song_id(sid)  # catalog-wide, so search thumbnails resolve before a download
    if not entry:
        raise ApiError(404, "not_found", "Song not found")
    with open(entry["artworkPath"], "rb") as f:
        return Reply(200, raw=f.read(), ctype="image/png")

def post_logs(h, user, body):
    meta = {k: field(body, k, str, required=True) for k in ("deviceId", "platform", "appVersion")}
    entries = body.get("entries")
    if not isinstance(entries, list) or not all(isinstance(e, dict) for e in entries):
        raise ApiError(400, "invalid", "entries must be a list of objects")
    for e in entries:
        for key in ("level", "tag", "message"):
            if not isinstance(e.get(key), str):
                raise ApiError(400, "invalid", f"Every entry needs {key}")
    user["logs"].extend(dict(e, **meta, receivedAt=now()) for e in entries)
    return {"accepted": len(entries)}

ROUTES = [
    (r"/api/auth/login", {"POST": login}),
    (r"/api/info", {"GET": lambda h, user, body: dict(INFO)}),
    (r"/api/moods", {"GET": lambda h, user, body: [mood_view(m) for m in user["moods"].values()],
                     "POST": post_mood}),
    (r"/api/moods/refresh", {"POST": refresh_moods}),
    (r"/api/moods/([^/]+)", {"GET": get_mood_detail, "PATCH": patch_mood, "DELETE": delete_mood}),
    (r"/api/moods/([^/]+)/recommendations/rotate", {"POST": rotate_mood}),
    (r"/api/moods/([^/]+)/songs", {"POST": post_song}),
    (r"/api/moods/([^/]+)/session", {"POST": start_session}),
    (r"/api/search", {"GET": search}),
    (r"/api/songs/([^/]+)/stream", {"GET": stream}),
    (r"/api/songs/([^/]+)/download",
     {"GET": lambda h, user, body, sid: Reply(200, raw=library_entry(user, sid)["bytes"], ctype="audio/mpeg")}),
    (r"/api/songs/([^/]+)/artwork", {"GET": artwork}),
    (r"/api/client-logs", {"GET": lambda h, user, body: {"entries": user["logs"]}, "POST": post_logs}),
]

def main():
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(description="Stand-in music server for the desktop client.")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--data", default=os.path.join(here, "catalog"), help="catalog folder with catalog.json")
    p.add_argument("--user", action="append", default=[], metavar="NAME:PASSWORD")
    args = p.parse_args()
    CATALOG.extend(load_catalog(args.data))
    users = args.user or ["demo:demo"]
    if not args.user:
        print("no --user given; signing in as demo:demo", file=sys.stderr)
    for i, spec in enumerate(users, 1):
        name, sep, password = spec.partition(":")
        if not name or not sep:
            p.error(f"--user needs NAME:PASSWORD, got {spec!r}")
        USERS[name] = {"password": password, "id": f"user-{i}", "moods": {}, "library": {}, "logs": []}
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://{args.host}:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
