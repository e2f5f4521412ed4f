"""Stand-in for the app's server: its own HTTP API (/api/...: start-up config and version, sign-up, log-in, phone
binding, card recharge, callback calls, wallet, friends' profiles, avatars) and the shop's mapi pages
(//mapi/index.php: the index grid, red packets and point transfers, answered in Base64), as the app calls them.

Keeps accounts, bind codes (printed to stderr in place of the SMS gateway), cards from data.json, balances,
callbacks, red packets, transfers and uploaded avatars in memory. Routes by path only; the Host is ignored.
Run: python3 stubs/server/server.py --port N   (prints its URL; SIGTERM stops it)
"""
import argparse, base64, hashlib, json, os, random, secrets, shutil, signal, sys, tempfile, threading, time
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
CARDS = {c["number"]: dict(c, used_by=None) for c in DATA["cards"]}
USERS, BY_PHONE, CODES, CALLS, PRESENTS, TRANSFERS = {}, {}, {}, [], {}, []
LOCK = threading.Lock()
AVATARS = tempfile.mkdtemp(prefix="ecall-avatars-")


def md5(s):
    return hashlib.md5(s.encode("utf-8")).hexdigest()


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def num(s):
    try:
        return float(s)
    except (TypeError, ValueError):
        return None


def new_user(phone, pwd_md5, bound=False, balance=0.0, nick="", packages=()):
    uid = str(10001 + len(USERS))
    u = dict(id=uid, phone=phone, pwd=pwd_md5, im="ec" + uid, impwd=secrets.token_hex(6), bound=bound,
             balance=float(balance), avatar="", nick=nick or phone, packages=list(packages), location="")
    USERS[uid] = BY_PHONE[phone] = u
    return u


for a in DATA.get("accounts", []):
    new_user(a["phone"], md5(a["password"]), a.get("bound", False), a.get("balance", 0), a.get("nick", ""), a.get("packages", []))


def login_data(u):
    return {"user": {"id": u["id"], "phone": u["phone"], "avatar": u["avatar"]},
            "im": {"communicateId": u["im"], "password": u["impwd"]}}


def reply(code, msg="", data=None, user=None):
    r = {"code": code, "msg": msg, "data": data}
    if user:
        r.update(login_data(user))
    return r


def api(path, p, host):
    u = USERS.get(p.get("userId", ""))
    if path == "/api/version/info":
        return reply(1, "", DATA["version"])
    if path == "/api/init":
        return reply(1, "", DATA["config"])
    if path == "/api/register":
        phone, pwd = p.get("phone", ""), p.get("pwd", "")
        if not phone or not pwd:
            return reply(0, "手机号和密码不能为空")
        if phone in BY_PHONE:
            return reply(0, "该手机号已注册")
        return reply(2, "注册成功，请验证手机号", None, new_user(phone, md5(pwd)))
    if path == "/api/login":
        u = BY_PHONE.get(p.get("phone", ""))
        if not u:
            return reply(0, "该手机号未注册")
        if u["pwd"] != p.get("pwd", "").lower():
            return reply(0, "密码错误")
        return reply(1 if u["bound"] else 2, "登录成功" if u["bound"] else "请验证手机号", None, u)
    if path == "/api/recharge/card":
        c, phone = CARDS.get(p.get("card", "")), p.get("phone", "")
        if not c:
            return reply(0, "充值卡不存在")
        if c["used_by"]:
            return reply(0, "充值卡已被使用")
        if c["password"] != p.get("pwd", ""):
            return reply(0, "充值卡密码错误")
        if not phone:
            return reply(0, "手机号不能为空")
        c["used_by"], u = phone, BY_PHONE.get(phone)
        if not u:
            u = new_user(phone, md5(c["password"]), balance=c["amount"])
            return reply(3, "充值成功，已开户，登录密码为充值卡密码", None, u)
        u["balance"] += c["amount"]
        if not u["bound"]:
            return reply(2, "充值成功，请验证手机号", None, u)
        return reply(1, "充值成功，到账%s元" % c["amount"])
    if path == "/api/friend/queryFriendInfo":
        ims = {x["im"]: x for x in USERS.values()}
        return reply(1, "", [{"username": x["im"], "nick": x["nick"], "avatar": x["avatar"], "id": x["id"], "imId": x["im"],
                              "phone": x["phone"], "birthday": "", "gender": "", "userSign": "", "area": ""}
                             for i in p.get("imIds", "").split(",") for x in [ims.get(i.strip())] if x])
    if not u:
        return reply(0, "用户不存在")
    if path == "/api/bind":
        if p.get("phone") != u["phone"]:
            return reply(0, "手机号与账号不符")
        code = "%06d" % random.randint(0, 999999)
        CODES[u["id"]] = (u["phone"], code)
        print("SMS to %s: bind code %s" % (u["phone"], code), file=sys.stderr, flush=True)
        return reply(1, "验证码已发送")
    if path == "/api/submitBind":
        if CODES.get(u["id"]) != (p.get("phone"), p.get("code")):
            return reply(0, "验证码错误")
        del CODES[u["id"]]
        u["bound"] = True
        return reply(1, "绑定成功")
    if path == "/api/callback":
        if u["pwd"] != p.get("pwd", "").lower():
            return reply(0, "密码错误")
        if u["balance"] <= 0:
            return reply(0, "余额不足，请先充值")
        CALLS.append({"userId": u["id"], "from": u["phone"], "to": p.get("to", ""), "time": now()})
        print("callback %s -> %s" % (u["phone"], p.get("to")), file=sys.stderr, flush=True)
        return reply(1, "回拨成功，请注意接听来电")
    if path == "/api/wallet":
        rows = [dict(id=1, userId=u["id"], smName="账户余额", smType="充值金额", balance=round(u["balance"], 2), expireTime="", createTime="")]
        rows += [dict(id=i + 2, userId=u["id"], smType="免费时长", createTime="", **k) for i, k in enumerate(u["packages"])]
        return reply(1, "", rows)
    if path == "/api/location":
        u["location"] = p.get("location", "")
        return reply(1)
    if path == "/api/uploadAvatar":
        f = p.get("__file")
        if not f:
            return reply(0, "没有文件")
        name = "%s_%s_%s" % (u["id"], secrets.token_hex(4), os.path.basename(f[0]) or "a.jpg")
        with open(os.path.join(AVATARS, name), "wb") as out:
            out.write(f[1])
        u["avatar"] = "http://%s/avatar/%s" % (host, name)
        return reply(1, "上传成功", u["avatar"])
    return None


def shop(ctl, act, p):
    if (ctl, act) == ("index", "wap"):
        return {"status": "1", "indexs": DATA["indexs"]}
    u = USERS.get(p.get("ecall_user_id", ""))
    if not u or u["phone"] != p.get("ecall_user_name") or u["pwd"] != p.get("ecall_user_pwd", "").lower():
        return {"status": "0", "info": "用户验证失败"}
    fail = lambda info: {"status": "0", "info": info}
    if act == "createPresent":
        score, number = num(p.get("score")), num(p.get("number"))
        if md5(p.get("check_pwd", "")) != u["pwd"]:
            return fail("密码错误")
        if not score or not number or score != int(score) or number != int(number) or number < 1:
            return fail("积分和个数须为正整数")
        if score < number:
            return fail("积分不能少于红包个数")
        if u["balance"] < score:
            return fail("积分不足")
        u["balance"] -= score
        pid = str(len(PRESENTS) + 1)
        PRESENTS[pid] = dict(id=pid, user_id=u["id"], user_name=u["nick"], memo=p.get("memo", ""), score=int(score),
                             number=int(number), last_number=int(number), left=int(score), logs=[])
        return {"status": "1", "info": "红包已发出", "present_info": {"id": pid}}
    pr = PRESENTS.get(p.get("present_id", ""))
    if act in ("presentOpen", "doPresentOpen") and not pr:
        return fail("红包不存在")
    if act == "presentOpen":
        mine = [l for l in pr["logs"] if l["user_id"] == u["id"]]
        info = {k: pr[k] for k in ("id", "user_id", "user_name", "memo", "score", "number", "last_number")}
        return {"status": "1", "present_info": info, "present_log_info": mine[0] if mine else [],
                "present_log_infos": [{k: l[k] for k in ("user_name", "score", "create_time_format")} for l in pr["logs"]]}
    if act == "doPresentOpen":
        if any(l["user_id"] == u["id"] for l in pr["logs"]):
            return fail("你已经领过这个红包了")
        if pr["last_number"] < 1:
            return fail("红包已被领完")
        n, left = pr["last_number"], pr["left"]
        share = left if n == 1 else random.randint(1, max(1, min(left - n + 1, 2 * left // n)))
        pr["left"], pr["last_number"] = left - share, n - 1
        u["balance"] += share
        pr["logs"].append(dict(user_id=u["id"], user_name=u["nick"], score=share, create_time_format=now()))
        return {"status": "1", "info": "领取成功，获得%d积分" % share}
    if act == "doUserMoneyTransfer":
        to, money = BY_PHONE.get(p.get("to_user_name", "")), num(p.get("money"))
        if md5(p.get("user_pwd", "")) != u["pwd"]:
            return fail("密码错误")
        if not to:
            return fail("收款用户不存在")
        if not money or money <= 0:
            return fail("金额错误")
        if u["balance"] < money:
            return fail("余额不足")
        u["balance"] -= money
        to["balance"] += money
        TRANSFERS.append(dict(frm=u["id"], to=to["id"], money=money, memo=p.get("memo", ""), time=now()))
        return {"status": "1", "info": "转账成功"}
    return fail("未知接口")


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fields(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/"):
            return {k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
        p = {}
        msg = BytesParser(policy=policy.HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
        for part in msg.iter_parts():
            data = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                p["__file"] = (part.get_filename(), data)
            else:
                p[part.get_param("name", header="content-disposition")] = data.decode("utf-8")
        return p

    def handle_any(self, post):
        raw, _, query = self.path.partition("?")
        path = "/" + raw.lstrip("/")
        if path.startswith("/avatar/") and not post:
            f = os.path.join(AVATARS, os.path.basename(path))
            return self.send(200, open(f, "rb").read(), "image/jpeg") if os.path.isfile(f) else self.send(404, b"", "text/plain")
        p = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
        if post:
            p.update(self.fields())
        host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
        with LOCK:
            if path == "/mapi/index.php":
                r = shop(p.get("ctl", ""), p.get("act", ""), p)
                return self.send(200, base64.b64encode(json.dumps(r, ensure_ascii=False).encode()), "text/plain")
            if not path.startswith("/api/"):
                return self.send(404, b"", "text/plain")
            given = {k: v for k, v in p.items() if k != "__file"}
            sign = given.pop("sign", "")
            if md5("&".join("%s=%s" % kv for kv in sorted(given.items()))) != sign.lower():
                r = reply(10003, "签名错误")
            else:
                r = api(path, p, host)
        if r is None:
            return self.send(404, b"", "text/plain")
        self.send(200, json.dumps(r, ensure_ascii=False).encode(), "application/json; charset=utf-8")

    def do_GET(self):
        self.handle_any(False)

    def do_POST(self):
        self.handle_any(True)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    signal.signal(signal.SIGTERM, lambda *a: threading.Thread(target=srv.shutdown).start())
    print("http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    srv.server_close()
    shutil.rmtree(AVATARS, ignore_errors=True)


if __name__ == "__main__":
    main()
