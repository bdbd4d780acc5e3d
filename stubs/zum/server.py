#!/usr/bin/env python3
"""Stand-in for the ZUM apps site, for running and trying the H5P import tool here.

Serves, from apps.json beside this file, the pages that ZumApiClient reads:
  /apps?page=N and /apps?keys=WORD&page=N  listing pages, PER_PAGE apps each, href="/apps/ID" links;
                                           keys matches title and tags, case-insensitively
  /apps/ID                                 app page: <title>, taxonomy links for the tags, and the
                                           drupal-settings-json script with the H5P content
  /h5p/ID.h5p                              the app as an .h5p ZIP (h5p.json, content/content.json)
An app with "embedded": false puts an empty object in the page's jsonContent, so the client
takes the .h5p download. Python 3 standard library only.

Usage: python3 stubs/zum/server.py [PORT]   (default 8090), then ZUM_BASE_URL=http://localhost:PORT
"""
import html
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

PER_PAGE = 2
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "apps.json"), encoding="utf-8") as f:
    APPS = {app["id"]: app for app in json.load(f)}


def listing(keys, page):
    word = keys.lower()
    found = [a for a in APPS.values() if word in " ".join([a["title"], *a["tags"]]).lower()]
    links = "".join(f'<li><a href="/apps/{a["id"]}">{html.escape(a["title"])}</a></li>'
                    for a in found[page * PER_PAGE:(page + 1) * PER_PAGE])
    return f"<!DOCTYPE html><html><head><title>Apps | ZUM-Apps</title></head><body><ul>{links}</ul></body></html>"


def app_page(app, base):
    content = json.dumps(app["content"]) if app.get("embedded", True) else "{}"
    settings = {"h5p": {"H5PIntegration": {"contents": {f"cid-{app['id']}": {
        "library": app["library"],
        "jsonContent": content,
        "metadata": {"title": app["title"], "license": app["license"]},
        "exportUrl": f"{base}/h5p/{app['id']}.h5p",
    }}}}}
    # As on the real pages, no '<' stands inside the settings script
    script = json.dumps(settings).replace("<", "\\u003c")
    tags = "".join(f'<a href="/taxonomy/term/{quote(t)}">{html.escape(t)}</a> ' for t in app["tags"])
    return (f"<!DOCTYPE html><html><head><title>{html.escape(app['title'])} | ZUM-Apps</title></head><body>"
            f"<h1>{html.escape(app['title'])}</h1><div class=\"tags\">{tags}</div>"
            f'<script type="application/json" data-drupal-selector="drupal-settings-json">{script}</script>'
            f"</body></html>")


def h5p_zip(app):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w") as z:
        z.writestr("h5p.json", json.dumps({"title": app["title"], "language": "de",
                                           "mainLibrary": app["library"].split()[0],
                                           "license": app["license"], "embedTypes": ["iframe"]}))
        z.writestr("content/content.json", json.dumps(app["content"]))
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        if parts == ["apps"]:
            page = query.get("page", ["0"])[0]
            body = listing(query.get("keys", [""])[0], int(page) if page.isdigit() else 0)
            return self.send(200, "text/html; charset=utf-8", body.encode())
        if len(parts) == 2 and parts[0] == "apps" and parts[1] in APPS:
            body = app_page(APPS[parts[1]], f"http://{self.headers.get('Host')}")
            return self.send(200, "text/html; charset=utf-8", body.encode())
        if len(parts) == 2 and parts[0] == "h5p" and parts[1].removesuffix(".h5p") in APPS:
            return self.send(200, "application/zip", h5p_zip(APPS[parts[1].removesuffix(".h5p")]))
        self.send(404, "text/plain", b"not found")

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print(f"ZUM apps stand-in on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
