// Stand-in for a Consul agent: the calls this project makes, state in memory.
const http = require('http');

const port = process.argv[2] || 8500;
const services = {};
const events = [];
let index = 0;

http.createServer((request, response) => {
  let body = '';
  request.on('data', chunk => body += chunk);
  request.on('end', () => {
    const route = request.method + ' ' + request.url.split('?')[0];
    const name = route.split('/').pop();
    const send = (value, consulIndex = index) => {
      response.writeHead(200, {'X-Consul-Index': consulIndex}).end(JSON.stringify(value));
    };
    if (route === 'GET /v1/status/leader') {
      send(`127.0.0.1:${port}`);
    } else if (route === 'PUT /v1/agent/service/register') {
      const service = JSON.parse(body);
      services[service.ID] = service;
      index++;
      send();
    } else if (route.startsWith('PUT /v1/agent/service/deregister/')) {
      delete services[name];
      index++;
      send();
    } else if (route === 'GET /v1/catalog/services') {
      const catalog = {};
      Object.values(services).forEach(service => catalog[service.Name] = service.Tags || []);
      send(catalog);
    } else if (route.startsWith('PUT /v1/event/fire/')) {
      const payload = Buffer.from(body).toString('base64');
      const event = {ID: crypto.randomUUID(), Name: name, Payload: payload, LTime: events.length + 1};
      events.push(event);
      send(event);
    } else if (route === 'GET /v1/event/list') {
      // As Consul: XOR of the last event ID's halves
      const id = events.length ? events[events.length - 1].ID.replace(/-/g, '') : '0'.repeat(32);
      send(events, BigInt('0x' + id.slice(0, 16)) ^ BigInt('0x' + id.slice(16)));
    } else {
      response.writeHead(404).end();
    }
  });
}).listen(port, '127.0.0.1');
