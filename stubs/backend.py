#!/usr/bin/env python3
"""Stand-in for the club's backend (config, licence server, event stream, AppSync conversations),
which can't be had here, on localhost:8080 (the app's api_base_url). GET config serves
config.json; POST licence always refuses; POST events prints each record; GET images/<name> serves
a picture from here; GET messages?after=<ms> serves the messages created after that time (all
without it); POST messages stores one more, stamped with an id and the time, in memory."""
import json
import os
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'messages.json')) as f:
    messages = json.load(f)


class Backend(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/config':
            with open(os.path.join(HERE, 'config.json')) as f:
                self.answer(200, json.load(f))
        elif url.path == '/messages':
            after = int(parse_qs(url.query).get('after', ['0'])[0])
            self.answer(200, [m for m in messages if m['createdTime'] > after])
        elif url.path.startswith('/images/') and os.path.isfile(os.path.join(HERE, os.path.basename(url.path))):
            with open(os.path.join(HERE, os.path.basename(url.path)), 'rb') as f:
                data = f.read()
            self.send_response(200)
            self.send_header('Content-Type', 'image/png')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        else:
            self.answer(404, {})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or 'null')
        path = urlparse(self.path).path
        if path == '/licence':
            self.answer(200, {'granted': False, 'title': 'Licence', 'message': 'This licence is not granted.'})
        elif path == '/events':
            for record in body:
                print('event', json.dumps(record), flush=True)
            self.answer(200, {})
        elif path == '/messages':
            message = dict(body, id=str(uuid.uuid4()), createdTime=int(time.time() * 1000))
            messages.append(message)
            self.answer(200, message)
        else:
            self.answer(404, {})


ThreadingHTTPServer(('localhost', 8080), Backend).serve_forever()
