// Stand-in for the Trove game's servers: plain TCP listeners on 127.0.0.1 that accept and close,
// master on 6560, login on 37048, world on 37025. `node game.js login` starts one on its own,
// so a server can be down at first and come up later; no names start all three.
const net = require('net');
const ports = { master: 6560, login: 37048, world: 37025 };
const names = process.argv.length > 2 ? process.argv.slice(2) : Object.keys(ports);
for (const name of names) {
  net.createServer((socket) => socket.end())
    .listen(ports[name], '127.0.0.1', () => console.log(`${name} server on ${ports[name]}`));
}
