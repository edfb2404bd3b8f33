// Stand-in for the game's server-status forum and the status site, on http://127.0.0.1:8080.
// /forum lists the threads of posts.txt (one "DATE|STARTER|TITLE" a line), newest first, as the
// forum marks them up; /status is the status JSON, whose "Live" says whether the login server
// (127.0.0.1:37048) accepts a connection at the moment of the request.
const fs = require('fs');
const http = require('http');
const net = require('net');
const path = require('path');

function forumPage() {
  const threads = fs.readFileSync(path.join(__dirname, 'posts.txt'), 'utf8')
    .split('\n').filter((line) => line.trim()).map((line) => line.split('|'))
    .sort((a, b) => b[0].localeCompare(a[0]));
  const items = threads.map(([date, starter, title], i) =>
    `<li><h3><a class="title" href="showthread.php?${i + 1}">${title}</a></h3>\n` +
    `<a href="member.php?${starter}" class="username understate" title="Started by ${starter} on ${date}">${starter}</a></li>`);
  return `<html><body><h1>Server Status</h1>\n<ol>\n${items.join('\n')}\n</ol></body></html>\n`;
}

function loginLive(done) {
  const socket = net.connect(37048, '127.0.0.1', () => { socket.destroy(); done(true); });
  socket.on('error', () => done(false));
}

http.createServer((req, res) => {
  if (req.url.startsWith('/forum')) {
    res.writeHead(200, { 'Content-Type': 'text/html' });
    res.end(forumPage());
  } else if (req.url.startsWith('/status')) {
    loginLive((live) => {
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ Live: live, Checked: new Date().toISOString() }));
    });
  } else {
    res.writeHead(404);
    res.end();
  }
}).listen(8080, '127.0.0.1', () => console.log('forum and status site on http://127.0.0.1:8080'));
