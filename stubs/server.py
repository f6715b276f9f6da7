#!/usr/bin/env python3
"""Stand-in for the BriveMex app's backend, for local runs only (not the real service).

Python 3 standard library only; all state is in memory and lost on exit.
Serves the endpoints the app calls (src/main/java/com/brivemex/app/data/BriveMexApi.kt) on
127.0.0.1. Glossary, scene and term lookups come from the app's own offline dictionary
(../src/main/assets/offline_dict.json), daily slang from slang.json next to this file.
Nobody ever becomes paid here: payment, redeem and Afdian checks always answer "unpaid".

    python3 stubs/server.py --port 8787
"""
import argparse, datetime, functools, hashlib, hmac, html, json, os, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# ── settings ────────────────────────────────────────────────────────────────
LATEST_VERSION_NAME = "2.6.0"          # same as BuildConfig.VERSION_NAME
LATEST_VERSION_CODE = 34               # same as BuildConfig.VERSION_CODE: no update offered
APK_URL = "https://example.invalid/brivemex-2.6.0.apk"   # no APK exists for the stand-in
CHANGELOG = "本地替身服务器：无新版本。"
PRICE_MONTHLY = 19.0
FREE_DAILY_TRIAL = 5
PAID_MONTHLY_QUOTA = 5000
PAY_SECRET = secrets.token_bytes(32)   # signs the stand-in WeChat params
HERE = os.path.dirname(os.path.abspath(__file__))
DICT_PATH = os.path.join(HERE, "..", "src", "main", "assets", "offline_dict.json")
SLANG_PATH = os.path.join(HERE, "slang.json")

LANGUAGES = [  # MainViewModel.defaultLanguages()
    ("zh", "中文", "中文", "🇨🇳"), ("en", "英文", "English", "🇬🇧"),
    ("fr", "法语", "Français", "🇫🇷"), ("ja", "日语", "日本語", "🇯🇵"),
    ("ko", "韩语", "한국어", "🇰🇷"), ("it", "意大利语", "Italiano", "🇮🇹"),
    ("es", "西班牙语", "Español", "🇪🇸"), ("id", "印尼语", "Bahasa Indonesia", "🇮🇩"),
    ("yue", "粤语", "粵語", "🇭🇰"),
]


def log(*a):
    print(*a, flush=True)


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.body = status, {"error": message}


# ── state ───────────────────────────────────────────────────────────────────
LOCK = threading.Lock()
USERS = {}        # username.lower() -> user dict
TOKENS = {}       # token -> username.lower()
ORDERS = {}       # orderNo -> order dict
SUGGESTIONS = []


def hash_pw(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 200_000).hex()


def new_reset_code(user):
    user["resetCode"] = f"{secrets.randbelow(10**6):06d}"
    log(f"[reset-code] user={user['username']} code={user['resetCode']}")


def issue_token(user):
    token = secrets.token_hex(32)
    TOKENS[token] = user["username"].lower()
    return token


def revoke_tokens(user):
    for t in [t for t, k in TOKENS.items() if k == user["username"].lower()]:
        del TOKENS[t]


def today():
    return datetime.date.today().isoformat()


def plan_info(user):
    used = user["usage"].get(today(), 0)
    month = today()[:7]
    return {"plan": "free", "paidActive": False, "paidUntil": None, "todayUsed": used,
            "freeDailyTrial": FREE_DAILY_TRIAL,
            "monthUsed": sum(n for d, n in user["usage"].items() if d.startswith(month)),
            "monthTokens": 0, "monthCost": 0.0, "paidMonthlyQuota": PAID_MONTHLY_QUOTA,
            "priceMonthly": PRICE_MONTHLY, "canUseAi": False,
            "reason": "今日免费次数已用完" if used >= FREE_DAILY_TRIAL else None}


def auth_user(user):
    return {"id": user["id"], "username": user["username"], "plan": "free", "paidUntil": None}


# ── dictionary (same matching as data/OfflineDictLoader.kt) ─────────────────
@functools.lru_cache(maxsize=None)
def load_dict():
    """The app's offline dictionary, read once; a missing file is an empty dictionary."""
    try:
        with open(DICT_PATH, encoding="utf-8") as f:
            return json.load(f)
    except OSError:
        return {}


def _has(text, q):  # Kotlin contains(q, ignoreCase = true)
    return text is not None and q.lower() in text.lower()


def _match_group(items, query):
    q = query.strip().lower()
    if not q:
        return None
    for it in items:
        if (_has(it["name"], q) or it["id"].lower() == q or _has(it.get("description"), q)
                or any(_has(t["en"], q) for t in it.get("terms", []))):
            return it
    return None


def match_industry(d, query):
    return _match_group(d.get("industries", []), query)


def match_scene(d, query):
    return _match_group(d.get("scenes", []), query)


def search_term(d, query):
    q = query.strip()
    ql = q.lower()
    if not q:
        return None
    groups = d.get("industries", []) + d.get("scenes", [])
    for g in groups:  # exact: industries first, then scenes
        for t in g.get("terms", []):
            if t["en"].lower() == ql or t["zh"] == q:
                return t
    for g in groups:  # then substring
        for t in g.get("terms", []):
            if _has(t["en"], ql) or q in t["zh"]:
                return t
    return None


def shape(entry, langs):
    """A term or sentence with translations limited to the requested languages."""
    src = dict(entry.get("translations") or {}, zh=entry["zh"], en=entry["en"])
    ph = entry.get("phonetics") or {}
    return {"en": entry["en"], "zh": entry["zh"],
            "translations": {l: src[l] for l in langs if l in src},
            "phonetics": {l: v for l, v in ph.items() if l in langs or l in ("en", "zh")}}


# ── handlers: each gets (handler, body, user, query) and returns (status, obj) ─
def need_str(body, key, min_len=0, label=None):
    v = body.get(key)
    if not isinstance(v, str):
        raise ApiError(400, f"缺少字段 {key}")
    if len(v.strip() if key == "username" else v) < min_len:
        unit = "个字符" if key == "username" else "位"
        raise ApiError(400, f"{label or key}至少 {min_len} {unit}")
    return v


def need_langs(body):
    langs = body.get("langs")
    if not isinstance(langs, list) or not all(isinstance(l, str) for l in langs):
        raise ApiError(400, "缺少字段 langs（语言代码列表）")
    return langs


def register(h, body, user, q):
    name = need_str(body, "username", 2, "用户名").strip()
    pw = need_str(body, "password", 6, "密码")
    with LOCK:
        if name.lower() in USERS:
            raise ApiError(409, "用户名已被占用")
        salt = secrets.token_bytes(16)
        u = {"id": len(USERS) + 1, "username": name, "salt": salt, "pw": hash_pw(pw, salt),
             "usage": {}, "history": {}}
        USERS[name.lower()] = u
        new_reset_code(u)
        return 200, {"token": issue_token(u), "user": auth_user(u)}


def login(h, body, user, q):
    name, pw = need_str(body, "username").strip(), need_str(body, "password")
    with LOCK:
        u = USERS.get(name.lower())
        if not u or not hmac.compare_digest(u["pw"], hash_pw(pw, u["salt"])):
            raise ApiError(401, "用户名或密码错误")
        return 200, {"token": issue_token(u), "user": auth_user(u)}


def me(h, body, user, q):
    return 200, {"user": auth_user(user), "plan": plan_info(user)}


def change_password(h, body, user, q):
    cur, new = need_str(body, "currentPassword"), need_str(body, "newPassword", 6, "新密码")
    with LOCK:
        if not hmac.compare_digest(user["pw"], hash_pw(cur, user["salt"])):
            raise ApiError(400, "当前密码不正确")
        user["salt"] = secrets.token_bytes(16)
        user["pw"] = hash_pw(new, user["salt"])
        revoke_tokens(user)
        return 200, {"ok": True, "token": issue_token(user), "note": "密码已修改"}


def forgot_password(h, body, user, q):
    name, code = need_str(body, "username").strip(), need_str(body, "code").strip()
    new = need_str(body, "newPassword", 6, "新密码")
    with LOCK:
        u = USERS.get(name.lower())
        if not u or not hmac.compare_digest(u["resetCode"], code):
            raise ApiError(400, "用户名或重置码不正确")
        u["salt"] = secrets.token_bytes(16)
        u["pw"] = hash_pw(new, u["salt"])
        revoke_tokens(u)
        new_reset_code(u)  # a code works once
        return 200, {"ok": True, "note": "密码已重置，请用新密码登录"}


def meta(h, body, user, q):
    d = load_dict()
    return 200, {
        "languages": [dict(code=c, name=n, nativeName=nn, flag=f) for c, n, nn, f in LANGUAGES],
        "defaultLang": "en",
        "industries": [{"id": i["id"], "name": i["name"], "description": i.get("description")}
                       for i in d.get("industries", [])],
        "scenes": [{"id": s["id"], "name": s["name"], "description": s.get("description"),
                    "emoji": s.get("emoji")} for s in d.get("scenes", [])],
        "aiConfigured": True,
        "meta": {"app": "BriveMex (local stand-in)", "apiVersion": 1}}


def version(h, body, user, q):
    return 200, {"latestVersionCode": LATEST_VERSION_CODE, "latestVersionName": LATEST_VERSION_NAME,
                 "apkUrl": APK_URL, "changelog": CHANGELOG}


def metered(fn):
    """Free daily trial: refuse with 402 once used up; count only calls that were answered."""
    def wrapped(h, body, user, q):
        day = today()
        with LOCK:  # reserve one use, give it back if the call is not answered
            if user["usage"].get(day, 0) >= FREE_DAILY_TRIAL:
                raise ApiError(402, f"今日免费次数（{FREE_DAILY_TRIAL} 次）已用完，开通 Pro 可继续使用")
            user["usage"][day] = user["usage"].get(day, 0) + 1
        try:
            return fn(h, body, user, q)
        except Exception:
            with LOCK:
                user["usage"][day] -= 1
            raise
    return wrapped


def pack(m, langs):
    """The fields that glossary and scene answers share, for a dictionary entry."""
    terms, sents = m.get("terms", []), m.get("sentences", [])
    return {"source": "local", "langs": langs, "count": len(terms), "sentenceCount": len(sents),
            "terms": [shape(t, langs) for t in terms], "sentences": [shape(s, langs) for s in sents]}


@metered
def glossary(h, body, user, q):
    industry, langs = need_str(body, "industry"), need_langs(body)
    m = match_industry(load_dict(), industry)
    if not m:
        raise ApiError(404, f"本地词库未收录该行业：{industry.strip()}")
    return 200, {"industry": m["name"], "matchedLocalIndustry": True, "note": "本地词库", **pack(m, langs)}


@metered
def scene(h, body, user, q):
    name, langs = need_str(body, "scene"), need_langs(body)
    m = match_scene(load_dict(), name)
    if not m:
        raise ApiError(404, f"本地词库未收录该场景：{name.strip()}")
    return 200, {"scene": m["name"], "emoji": m.get("emoji") or "📖", "matchedLocalScene": True,
                 "note": "本地场景词库", **pack(m, langs)}


@metered
def translate(h, body, user, q):
    term, langs = need_str(body, "term"), need_langs(body)
    t = search_term(load_dict(), term)
    if not t:
        raise ApiError(404, f"本地词库未收录该词：{term.strip()}")
    s = shape(t, langs)
    return 200, {"term": t["en"], "text": t["zh"], "phonetic": s["phonetics"].get("en", ""),
                 "pos": "", "definitions": [], "langs": langs, "translations": s["translations"],
                 "phonetics": s["phonetics"], "note": f"本地词库 · {t['zh']}", "source": "local"}


def translate_text(h, body, user, q):
    raise ApiError(402, "AI 翻译为 Pro 功能，请先开通 Pro")  # nobody is paid here


def daily_slang(h, body, user, q):
    with open(SLANG_PATH, encoding="utf-8") as f:
        entries = json.load(f)
    lang = (q.get("lang") or [""])[0].strip()
    pool = [e for e in entries if e["lang"] == lang] if lang else entries
    if not pool:
        raise ApiError(404, f"暂无该语言的俚语：{lang}")
    d = datetime.date.today()
    e = dict(pool[d.timetuple().tm_yday % len(pool)])
    pro = False  # origin and culture are for paid users only
    if not pro:
        e["origin"] = e["culture"] = None
    return 200, {"date": d.isoformat(), "pro": pro, "slang": e}


def sync_pull(h, body, user, q):
    with LOCK:
        items = sorted(user["history"].values(), key=lambda i: -i["createdAt"])
    return 200, {"history": items}


def sync_push(h, body, user, q):
    items = body.get("history", [])
    ok = lambda it: (isinstance(it, dict) and isinstance(it.get("createdAt", 0), int)
                     and isinstance(it.get("translations") or {}, dict))
    if not isinstance(items, list) or not all(ok(it) for it in items):
        raise ApiError(400, "history 须为 SyncHistoryItem 列表")
    with LOCK:
        for it in items:
            item = {"type": str(it.get("type", "")), "source": str(it.get("source", "")),
                    "translations": it.get("translations") or {}, "createdAt": it.get("createdAt", 0)}
            old = user["history"].get((item["type"], item["source"]))
            if old is None or item["createdAt"] >= old["createdAt"]:  # newest wins
                user["history"][(item["type"], item["source"])] = item
        return 200, {"ok": True, "count": len(user["history"]), "received": len(items)}


def suggestion(h, body, user, q):
    industry = need_str(body, "industry").strip()
    if not industry:
        raise ApiError(400, "请输入行业名称")
    ts = datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds")
    rec = {"industry": industry, "contact": body.get("contact"), "details": body.get("details"),
           "user": user["username"] if user else None, "timestamp": ts}
    with LOCK:
        SUGGESTIONS.append(rec)
    log("[suggestion]", json.dumps(rec, ensure_ascii=False))
    return 200, {"received": True, "timestamp": ts, "industry": industry}


def _months(body):
    m = body.get("months", 1)
    if not isinstance(m, int) or isinstance(m, bool) or not 1 <= m <= 36:
        raise ApiError(400, "months 须为 1–36 的整数")
    return m


def _new_order(user, provider, months):
    no = datetime.datetime.now().strftime("BM%Y%m%d%H%M%S") + secrets.token_hex(3).upper()
    with LOCK:
        ORDERS[no] = {"orderNo": no, "user": user["username"], "provider": provider,
                      "months": months, "price": PRICE_MONTHLY * months, "paid": False}
    log(f"[order] {no} {provider} user={user['username']} months={months} (stays unpaid)")
    return no


def pay_channels(h, body, user, q):
    return 200, {"providers": ["wechat", "alipay"], "priceMonthly": PRICE_MONTHLY}


def pay_wechat(h, body, user, q):
    no = _new_order(user, "wechat", _months(body))
    params = {"appid": "wxstub000000000000", "partnerid": "1900000000",
              "prepayid": "wx" + secrets.token_hex(14), "package": "Sign=WXPay",
              "noncestr": secrets.token_hex(16), "timestamp": str(int(datetime.datetime.now().timestamp()))}
    canon = "&".join(f"{k}={params[k]}" for k in sorted(params))
    params["sign"] = hmac.new(PAY_SECRET, canon.encode(), hashlib.sha256).hexdigest().upper()
    params["packageValue"] = params["package"]  # ui/PaymentManager.kt reads this key
    return 200, {"provider": "wechat", "orderNo": no, "params": params}


def pay_alipay(h, body, user, q):
    no = _new_order(user, "alipay", _months(body))
    return 200, {"provider": "alipay", "orderNo": no, "url": h.base_url() + f"pay/alipay/{no}"}


def checkout(h, body, user, q):
    months = _months(body)
    no = _new_order(user, "checkout", months)
    return 200, {"url": h.base_url() + f"checkout/{no}", "price": PRICE_MONTHLY * months,
                 "months": months}


def redeem(h, body, user, q):
    need_str(body, "code")
    raise ApiError(400, "兑换码无效")


def afdian_verify(h, body, user, q):
    need_str(body, "orderNo")
    raise ApiError(400, "订单未找到或未支付")


# (method, path) -> (handler, auth): "required", "optional" or None
ROUTES = {
    ("POST", "/api/auth/register"): (register, None),
    ("POST", "/api/auth/login"): (login, None),
    ("POST", "/api/auth/forgot-password"): (forgot_password, None),
    ("POST", "/api/auth/change-password"): (change_password, "required"),
    ("GET", "/api/auth/me"): (me, "required"),
    ("GET", "/api/meta"): (meta, None),
    ("GET", "/api/version"): (version, None),
    ("GET", "/api/pay/create"): (pay_channels, None),
    ("POST", "/api/pay/wechat/create"): (pay_wechat, "required"),
    ("POST", "/api/pay/alipay/create"): (pay_alipay, "required"),
    ("POST", "/api/checkout"): (checkout, "required"),
    ("POST", "/api/redeem"): (redeem, "required"),
    ("GET", "/api/sync"): (sync_pull, "required"),
    ("POST", "/api/sync"): (sync_push, "required"),
    ("POST", "/api/afdian/verify"): (afdian_verify, "required"),
    ("POST", "/api/scene"): (scene, "required"),
    ("POST", "/api/translate-text"): (translate_text, "required"),
    ("GET", "/api/slang/daily"): (daily_slang, "optional"),
    ("POST", "/api/translate"): (translate, "required"),
    ("POST", "/api/glossary"): (glossary, "required"),
    ("POST", "/api/suggestions"): (suggestion, "optional"),
}
ORDER_PAGE = """<!doctype html><meta charset="utf-8"><title>{t}</title>
<body style="font-family:sans-serif;max-width:32em;margin:3em auto">
<h2>{t}</h2><p>订单号：{no}<br>方案：Pro × {m} 个月，金额 ¥{p:.2f}</p>
<p><b>状态：未支付</b></p><p>这是本地替身服务器，不会真正收款，订单始终保持未支付。</p></body>"""


class Handler(BaseHTTPRequestHandler):
    server_version = "BriveMexStub/1.0"

    def base_url(self):
        return f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port}/"

    def send(self, status, data, ctype="application/json; charset=utf-8"):
        raw = data if isinstance(data, bytes) else json.dumps(data, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def current_user(self, mode):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header.startswith("Bearer ") else ""
        if not token:
            if mode == "required":
                raise ApiError(401, "请先登录")
            return None
        with LOCK:
            key = TOKENS.get(token)
            if key is None:  # a stale token is refused even where login is optional
                raise ApiError(401, "登录已过期，请重新登录")
            return USERS[key]

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        if not n:
            return {}
        try:
            body = json.loads(self.rfile.read(n).decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "请求体不是有效的 JSON")
        if not isinstance(body, dict):
            raise ApiError(400, "请求体须为 JSON 对象")
        return body

    def order_page(self, path):
        kind, _, no = path.strip("/").rpartition("/")
        order = ORDERS.get(no)
        if kind not in ("pay/alipay", "checkout") or not order:
            return self.send(404, "<p>订单不存在</p>".encode(), "text/html; charset=utf-8")
        title = "支付宝支付（模拟）" if kind == "pay/alipay" else "开通 Pro（模拟收银台）"
        page = ORDER_PAGE.format(t=title, no=html.escape(no), m=order["months"], p=order["price"])
        self.send(200, page.encode(), "text/html; charset=utf-8")

    def handle_any(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        try:
            if method == "GET" and path.startswith(("/pay/alipay/", "/checkout/")):
                return self.order_page(path)
            route = ROUTES.get((method, path))
            if route is None:
                if any(p == path for _, p in ROUTES):
                    raise ApiError(405, f"不支持的方法：{method}")
                raise ApiError(404, f"接口不存在：{path}")
            fn, auth = route
            user = self.current_user(auth) if auth else None
            body = self.read_body() if method == "POST" else {}
            status, obj = fn(self, body, user, parse_qs(url.query))
        except ApiError as e:
            status, obj = e.status, e.body
        except Exception as e:  # keep serving; report as 500
            log(f"[error] {method} {path}: {e!r}")
            status, obj = 500, {"error": "服务器内部错误"}
        self.send(status, obj)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, fmt, *args):
        log(f"[{self.log_date_time_string()}] {fmt % args}")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8787)
    port = ap.parse_args().port
    if not os.path.exists(DICT_PATH):
        log(f"note: {os.path.normpath(DICT_PATH)} not found; dictionary lookups answer 404")
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"listening on http://127.0.0.1:{srv.server_port}/")
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    sys.exit(main())
