"""Stand-in for the shop's Letmoney server (not the real one): keeps users, payments and slips in memory. Billing always answers unpaid (plan "free"); the slip check is a plain stand-in for the bank's slip service. Run: python3 stubs/server.py [port] (binds 127.0.0.1, default 8765)."""
import hashlib
import json
import os
import re
import secrets
import sys
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
VERSION = sys.argv[2] if len(sys.argv) > 2 else "1.0.0"
CODE = int(sys.argv[3]) if len(sys.argv) > 3 else 1
SLIP_QUOTA = 20
APP_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "app")
APK_BYTES = b"PK\x03\x04 stand-in apk"

ALIASES = [
    {"pattern": "KBank Live", "bank": "KBANK"},
    {"pattern": "K PLUS", "bank": "KBANK"},
    {"pattern": "SCB Connect", "bank": "SCB"},
    {"pattern": "Krungthai Connext", "bank": "KTB"},
]
RULES = [
    {"bank": "KBANK", "name_th": "กสิกรไทย", "bg_color": "#06b050", "bd_color": "#04803a"},
    {"bank": "SCB", "name_th": "ไทยพาณิชย์", "bg_color": "#5f2888", "bd_color": "#3f1a5a"},
    {"bank": "KTB", "name_th": "กรุงไทย", "bg_color": "#00b0f0", "bd_color": "#0080b0"},
]
COLORS = {r["bank"]: (r["bg_color"], r["bd_color"]) for r in RULES}

users = {}
tokens = {}
lock = threading.Lock()


def hash_password(password):
    return hashlib.sha256(password.encode("utf-8")).hexdigest()


def default_sound():
    return {"mode": 2, "bell": True, "parts": ["ชำระเงิน {a} บาท", "{a} บาท"],
            "rate": 1.0, "voice": "th-TH-Standard-A"}


def new_user(password, shop):
    return {"password": hash_password(password), "shop": shop, "tokens": set(),
            "payments": [], "slips": set(), "slip_history": [],
            "sound": default_sound(), "pp": {"number": "", "name": ""}}


def issue_token(username):
    token = secrets.token_hex(16)
    users[username]["tokens"].add(token)
    tokens[token] = username
    return {"token": token, "shop": users[username]["shop"], "username": username}


def slips_left(user):
    return max(0, SLIP_QUOTA - len(user["slips"]))


def slips_today(user):
    midnight = datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)
    start_ms = int(midnight.timestamp() * 1000)
    today = [item for item in user["slip_history"] if item["at"] >= start_ms]
    return len(today), sum(item["amount"] for item in today)


def qr_amount(qr):
    # An EMV QR is tag(2) length(2) value fields; tag 54 holds the amount
    # (PromptPay.payload writes it so).
    i = 0
    while i + 4 <= len(qr) and qr[i + 2:i + 4].isdigit():
        tag, size = qr[i:i + 2], int(qr[i + 2:i + 4])
        if tag == "54":
            try:
                return float(qr[i + 4:i + 4 + size])
            except ValueError:
                return 0
        i += 4 + size
    return 0


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def text_field(body, key):
    value = body.get(key)
    return value.strip() if isinstance(value, str) else ""


def register(body, _user):
    username, password = text_field(body, "username"), body.get("password") or ""
    if not username or not isinstance(password, str) or not password:
        raise ApiError(400, "กรอกชื่อผู้ใช้และรหัสผ่าน")
    if username in users:
        raise ApiError(409, "ชื่อผู้ใช้นี้มีแล้ว")
    users[username] = new_user(password, text_field(body, "name") or username)
    return issue_token(username)


def login(body, _user):
    username, password = text_field(body, "username"), body.get("password")
    user = users.get(username)
    if not user or not isinstance(password, str) or user["password"] != hash_password(password):
        raise ApiError(401, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
    return issue_token(username)


def me(_body, user):
    return {"plan": "free", "tier": "free", "days": None,
            "limits": {"slip": True, "history": 10}, "canTrial": False, "mustChange": False,
            "pp": dict(user["pp"]), "slip": {"left": slips_left(user), "quota": SLIP_QUOTA},
            "shop": {"name": user["shop"], "remainingDays": 0},
            "sound": dict(user["sound"]), "tts": False}


def rules(_body, _user):
    return {"version": "1", "aliases": ALIASES, "rules": RULES, "accounts": []}


def add_payment(body, user):
    bank = text_field(body, "bank")
    try:
        amount = float(body.get("amount"))
    except (TypeError, ValueError):
        amount = 0
    if not bank or not amount > 0:
        raise ApiError(400, "ต้องมี bank และ amount มากกว่า 0")
    bg, bd = COLORS.get(bank, ("#5f2888", "#000000"))
    item = {"bank": bank, "bankTh": body.get("bankTh", ""), "amount": amount,
            "acctTail": body.get("acctTail", ""), "at": body.get("at"), "bg": bg, "bd": bd}
    user["payments"].insert(0, item)
    return {"ok": True}


def list_payments(_body, user):
    return {"list": list(user["payments"])}


SOUND_FIELDS = {
    "mode": lambda v: isinstance(v, int) and not isinstance(v, bool),
    "bell": lambda v: isinstance(v, bool),
    "parts": lambda v: isinstance(v, list) and all(isinstance(p, str) for p in v),
    "voice": lambda v: isinstance(v, str),
}


def set_sound(body, user):
    changes = {}
    if "voice_rate" in body:
        rate = body["voice_rate"]
        if isinstance(rate, bool) or not isinstance(rate, (int, float)) or not 0.5 <= rate <= 2.0:
            raise ApiError(400, "voice_rate ต้องอยู่ระหว่าง 0.5 ถึง 2.0")
        changes["rate"] = float(rate)
    for key, valid in SOUND_FIELDS.items():
        if key in body:
            if not valid(body[key]):
                raise ApiError(400, "ค่า %s ไม่ถูกต้อง" % key)
            changes[key] = body[key]
    user["sound"].update(changes)
    return {"sound": dict(user["sound"])}


def set_settings(body, user):
    pp = body.get("pp")
    if not isinstance(pp, dict):
        raise ApiError(400, "ต้องมี pp")
    for key in ("number", "name"):
        if key in pp:
            user["pp"][key] = str(pp[key] or "").strip()
    return {"pp": dict(user["pp"])}


def version(_body, _user):
    return {"version": VERSION, "code": CODE, "url": "/api/my/apk"}


def check_slip(body, user):
    qr = text_field(body, "qr")
    if not qr:
        raise ApiError(400, "ไม่พบ QR")
    if slips_left(user) <= 0:
        raise ApiError(402, "โควตาตรวจสลิปหมดแล้ว")
    if qr in user["slips"]:
        raise ApiError(409, "สลิปนี้เคยตรวจแล้ว (สลิปซ้ำ)")
    user["slips"].add(qr)
    user["slip_history"].insert(0, {"qr": qr, "at": int(time.time() * 1000), "amount": qr_amount(qr)})
    count, total = slips_today(user)
    return {"ok": True, "qr": qr, "slipToday": {"count": count, "total": total},
            "left": slips_left(user)}


def slip_history(_body, user):
    return {"list": list(user["slip_history"])}


ROUTES = {
    ("POST", "/api/my/register"): register,
    ("POST", "/api/my/login"): login,
    ("GET", "/api/my/me"): me,
    ("GET", "/api/my/rules"): rules,
    ("POST", "/api/my/payment"): add_payment,
    ("GET", "/api/my/list"): list_payments,
    ("POST", "/api/my/sound"): set_sound,
    ("POST", "/api/my/settings"): set_settings,
    ("GET", "/api/my/version"): version,
    ("POST", "/api/my/slip/check"): check_slip,
    ("GET", "/api/my/slip/history"): slip_history,
}
PUBLIC = {"/api/my/register", "/api/my/login"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, status, data):
        body = json.dumps(data, ensure_ascii=False).encode("utf-8")
        self.send(status, body, "application/json; charset=utf-8")

    def read_raw(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    @staticmethod
    def parse_body(raw):
        if not raw.strip():
            return {}
        try:
            data = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            raise ApiError(400, "invalid json")
        if not isinstance(data, dict):
            raise ApiError(400, "invalid json")
        return data

    def current_user(self):
        header = self.headers.get("Authorization") or ""
        token = header[7:].strip() if header.startswith("Bearer ") else ""
        username = tokens.get(token)
        if not username:
            raise ApiError(401, "unauthorized")
        return users[username]

    def serve_page(self, path):
        match = re.fullmatch(r"/app/([A-Za-z0-9_-]+)\.html", path)
        file_path = match and os.path.join(APP_DIR, match.group(1) + ".html")
        if not file_path or not os.path.isfile(file_path):
            self.send_json(404, {"error": "not found"})
            return
        with open(file_path, "rb") as f:
            self.send(200, f.read(), "text/html; charset=utf-8")

    def handle_request(self, method):
        path = urlsplit(self.path).path
        try:
            if method == "GET" and path.startswith("/app/"):
                return self.serve_page(path)
            if not path.startswith("/api/"):
                raise ApiError(404, "not found")
            raw = self.read_raw() if method == "POST" else b""
            with lock:
                user = None if path in PUBLIC else self.current_user()
                body = self.parse_body(raw)
                if method == "GET" and path == "/api/my/apk":
                    return self.send(200, APK_BYTES, "application/vnd.android.package-archive")
                handler = ROUTES.get((method, path))
                if not handler:
                    known = any(p == path for _, p in ROUTES)
                    raise ApiError(405 if known else 404,
                                   "method not allowed" if known else "not found")
                result = handler(body, user)
            self.send_json(200, result)
        except ApiError as e:
            self.send_json(e.status, {"error": e.message})


def main():
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("listening %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
