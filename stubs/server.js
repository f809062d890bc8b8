// Replacement of the real Krona backend (crack- and tilt-sensor monitoring), written for the app's
// tests and runs on this machine. It is not the real server: all state lives in memory, loaded at
// start from seed.json (or --seed FILE), and every change is stored there until the process ends.
// The contract is the app's client code (data/Api.kt, data/Realtime.kt and the parsers).
//
//   node stubs/server.js [--port 8090] [--seed stubs/seed.json]
//
// Listens on 127.0.0.1 only and prints "listening on http://127.0.0.1:<port>" when ready.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const Busboy = require('busboy');
const { Server } = require('socket.io');

const arg = (name, def) => {
  const i = process.argv.indexOf(name);
  return i >= 0 && process.argv[i + 1] !== undefined ? process.argv[i + 1] : def;
};
const PORT = Number(arg('--port', process.env.PORT || 8090));
const SEED = arg('--seed', path.join(__dirname, 'seed.json'));
const DAY_MS = 24 * 60 * 60 * 1000;

// ── State ──
const iso = (ms) => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');
const seed = JSON.parse(fs.readFileSync(SEED, 'utf8'));
const startMs = Date.now();
const colorKey = { ...seed.colorKey };
const users = seed.users.map((u) => ({ ...u, locationIds: [...(u.locationIds || [])] }));
const locations = new Map(seed.locations.map((l) => [l.id, { ...l }]));
const schemes = new Map(seed.schemes.map(({ width, height, ...s }) => [s.id, schemeRow(s)]));
const images = new Map(seed.schemes.map((s) => [s.id, flatJpeg(s.width || 160, s.height || 120, 228 + ((s.id * 7) % 24))]));
const SENSOR_DEFAULTS = {
  location_id: null, sensor_type: null, baseline_value: null, current_value: null, temperature: null, voltage: null,
  tilt_x: null, tilt_y: null, reading_at: null, tilt_x_baseline: null, tilt_y_baseline: null,
  scheme_id: null, scheme_x: null, scheme_y: null, real_length: null, critical_low: null, critical_high: null,
  invert: false, piston_max: 60, tilt_x_critical_low: null, tilt_x_critical_high: null,
  tilt_y_critical_low: null, tilt_y_critical_high: null, view_incl: null, view_crack: null, view_period_start: null,
  color_green_pct: null, color_yellow_pct: null, color_red_above_pct: null, color_red_below_pct: null, color_max_pct: null,
};
const sensors = new Map(seed.sensors.map((s) => [s.device_id, { device_id: s.device_id, ...SENSOR_DEFAULTS, ...s }]));
const READING_KEYS = ['current_value', 'tilt_x', 'tilt_y', 'temperature', 'voltage'];
const readings = []; // oldest first; id grows with time
let nextReadingId = 1;
for (const r of [...seed.readings].sort((a, b) => b.minutes_ago - a.minutes_ago)) {
  storeReading(r.device_id, r, iso(startMs - r.minutes_ago * 60000));
}
let nextSchemeId = Math.max(0, ...schemes.keys()) + 1;
let nextLocationId = Math.max(0, ...locations.keys()) + 1;
const tokens = new Map(); // token -> username

function schemeRow(s) {
  return { id: s.id, location_id: s.location_id, image_path: `/uploads/schemes/${s.id}.jpg`,
    sort_order: s.sort_order ?? 0, name: s.name ?? `Схема ${s.id}`, kind: s.kind ?? 'plan' };
}
function storeReading(deviceId, values, createdAt) {
  const reading = { id: nextReadingId++, device_id: deviceId, created_at: createdAt };
  for (const k of READING_KEYS) reading[k] = values[k] ?? null;
  readings.push(reading);
  const s = sensors.get(deviceId);
  if (s) { for (const k of READING_KEYS) s[k] = reading[k]; s.reading_at = createdAt; }
  return reading;
}
const sensorCount = (locId) => [...sensors.values()].filter((s) => s.location_id === locId).length;
const locationRow = (l) => ({ id: l.id, name: l.name, address: l.address, lat: l.lat, lng: l.lng,
  has_modem: !!l.has_modem, modem_online: !!l.modem_online, sensor_count: sensorCount(l.id) });
const userOf = (name) => users.find((u) => u.username === name);
const canSee = (user, locId) => !!user && (user.role === 'admin' || user.locationIds.includes(locId));
const visibleIds = (user) => (user.role === 'admin' ? [...locations.keys()] : user.locationIds.filter((id) => locations.has(id)));

// A flat grey baseline JPEG (one component, DC only, minimal Huffman tables): a valid image of a
// few hundred bytes, made at start for the seeded schemes.
function flatJpeg(w, h, grey) {
  w = Math.ceil(w / 8) * 8; h = Math.ceil(h / 8) * 8;
  const dc = 8 * (grey - 128); // DC coefficient of a flat block with an all-ones quant table
  const cat = Math.abs(dc).toString(2).length;
  const seg = (marker, body) => Buffer.concat([Buffer.from([0xff, marker, (body.length + 2) >> 8, (body.length + 2) & 255]), Buffer.from(body)]);
  const counts = (lens) => Array.from({ length: 16 }, (_, i) => lens.filter((l) => l === i + 1).length);
  let bits = '10' + (dc > 0 ? dc : dc - 1 + (1 << cat)).toString(2).padStart(cat, '0') + '0'; // first block
  bits += '00'.repeat((w / 8) * (h / 8) - 1); // the others: DC diff 0, end of block
  bits += '1'.repeat((8 - (bits.length % 8)) % 8);
  const data = [];
  for (let i = 0; i < bits.length; i += 8) { const b = parseInt(bits.slice(i, i + 8), 2); data.push(b); if (b === 255) data.push(0); }
  return Buffer.concat([
    Buffer.from([0xff, 0xd8]),
    seg(0xe0, [0x4a, 0x46, 0x49, 0x46, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0]),
    seg(0xdb, [0, ...new Array(64).fill(1)]),
    seg(0xc0, [8, h >> 8, h & 255, w >> 8, w & 255, 1, 1, 0x11, 0]),
    seg(0xc4, [0x00, ...counts([1, 2]), 0, cat]), // DC: category 0 -> "0", cat -> "10"
    seg(0xc4, [0x10, ...counts([1]), 0]), // AC: only end of block -> "0"
    seg(0xda, [1, 1, 0, 0, 63, 0]),
    Buffer.from(data), Buffer.from([0xff, 0xd9]),
  ]);
}

// ── HTTP helpers ──
class HttpError extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const fail = (status, msg) => { throw new HttpError(status, msg); };
function send(res, status, obj) {
  const body = Buffer.from(JSON.stringify(obj));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': body.length, 'Cache-Control': 'no-store' });
  res.end(body);
}
function readBody(req, limit = 1 << 20) {
  return new Promise((resolve, reject) => {
    const chunks = []; let size = 0;
    req.on('data', (c) => { size += c.length; if (size > limit) reject(new HttpError(413, 'Слишком большой запрос')); else chunks.push(c); });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
async function readJson(req) {
  const text = (await readBody(req)).toString('utf8').trim();
  if (!text) return {};
  try { const o = JSON.parse(text); if (o && typeof o === 'object' && !Array.isArray(o)) return o; } catch (e) { /* below */ }
  fail(400, 'Некорректный JSON');
}
function readMultipart(req) {
  return new Promise((resolve, reject) => {
    let bb;
    try { bb = Busboy({ headers: req.headers, limits: { fileSize: 20 << 20, files: 1 } }); } catch (e) { return reject(new HttpError(400, 'Ожидается multipart/form-data')); }
    const out = { fields: {}, file: null, truncated: false };
    bb.on('file', (name, stream) => {
      const chunks = [];
      stream.on('data', (c) => chunks.push(c));
      stream.on('limit', () => { out.truncated = true; });
      stream.on('end', () => { if (name === 'scheme') out.file = Buffer.concat(chunks); });
    });
    bb.on('field', (name, value) => { out.fields[name] = value; });
    bb.on('close', () => resolve(out));
    bb.on('error', () => reject(new HttpError(400, 'Некорректный multipart')));
    req.pipe(bb);
  });
}
// Numbers may come as numbers or numeric strings (comma allowed); null clears.
function num(v, key) {
  if (v === null) return null;
  const n = typeof v === 'number' ? v : typeof v === 'string' && v.trim() !== '' ? Number(v.trim().replace(',', '.')) : NaN;
  if (!Number.isFinite(n)) fail(400, `Поле ${key} должно быть числом`);
  return n;
}
function bool(v, key) {
  if (v === null || typeof v === 'boolean') return v;
  if (v === 0 || v === 1 || v === '0' || v === '1' || v === 'true' || v === 'false') return v === 1 || v === '1' || v === 'true';
  fail(400, `Поле ${key} должно быть true или false`);
}
function time(v, key) {
  if (v === null) return null;
  const ms = typeof v === 'string' ? Date.parse(v) : typeof v === 'number' ? v : NaN;
  if (!Number.isFinite(ms)) fail(400, `Поле ${key} должно быть временем ISO-8601`);
  return iso(ms);
}
const text = (v) => (v === null ? null : String(v).trim() || null);

// ── Realtime ──
let io;
function emit(event, locId, payload) {
  for (const socket of io.of('/').sockets.values()) {
    if (canSee(userOf(socket.data.username), locId)) socket.emit(event, payload);
  }
}

// ── Access ──
function authUser(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  if (!m) fail(401, 'Требуется авторизация');
  const user = userOf(tokens.get(m[1].trim()));
  if (!user) fail(401, 'Сессия недействительна, войдите снова');
  return user;
}
function locationFor(user, id) {
  const loc = locations.get(Number(id));
  if (!loc || !Number.isInteger(Number(id))) fail(404, 'Объект не найден');
  if (!canSee(user, loc.id)) fail(403, 'Нет доступа к объекту');
  return loc;
}
function sensorFor(user, deviceId) {
  const s = sensors.get(deviceId);
  if (!s) fail(404, `Датчик ${deviceId} не найден`);
  if (!canSee(user, s.location_id)) fail(403, 'Нет доступа к датчику');
  return s;
}
const needAdmin = (user) => { if (user.role !== 'admin') fail(403, 'Действие доступно только администратору'); };

// Sensor settings: PUT /api/sensors/{device}/{what}; body key -> [column, parser], and the event.
const SETTINGS = {
  critical: ['sensor_critical_updated', { critical_low: ['critical_low', num], critical_high: ['critical_high', num] }],
  'tilt-critical-x': ['sensor_tiltcritical_updated', { critical_low: ['tilt_x_critical_low', num], critical_high: ['tilt_x_critical_high', num] }],
  'tilt-critical-y': ['sensor_tiltcritical_updated', { critical_low: ['tilt_y_critical_low', num], critical_high: ['tilt_y_critical_high', num] }],
  colorkey: ['sensor_colorkey_updated', { green_pct: ['color_green_pct', num], yellow_pct: ['color_yellow_pct', num],
    red_above_pct: ['color_red_above_pct', num], red_below_pct: ['color_red_below_pct', num], max_pct: ['color_max_pct', num] }],
  'view-settings': ['sensor_viewsettings_updated', { view_incl: ['view_incl', bool], view_crack: ['view_crack', bool], period_start: ['view_period_start', time] }],
  baseline: ['sensor_baseline_updated', { baseline_value: ['baseline_value', num] }],
  type: ['sensor_type_updated', { sensor_type: ['sensor_type', text] }],
  'real-length': ['sensor_reallength_updated', { real_length: ['real_length', num] }],
  'tilt-baseline': ['sensor_tiltbaseline_updated', { tilt_x_baseline: ['tilt_x_baseline', num], tilt_y_baseline: ['tilt_y_baseline', num] }],
  invert: ['sensor_invert_updated', { invert: ['invert', (v, k) => bool(v, k) ?? false] }],
};
function chartOf(s) {
  const from = Date.now() - 100 * DAY_MS;
  const pick = (keys) => Object.fromEntries(keys.map((k) => [k, s[k]]));
  return {
    device_id: s.device_id, baseline: s.baseline_value,
    ...pick(['real_length', 'critical_low', 'critical_high', 'invert', 'piston_max', 'tilt_x_baseline', 'tilt_y_baseline',
      'tilt_x_critical_low', 'tilt_x_critical_high', 'tilt_y_critical_low', 'tilt_y_critical_high', 'view_incl', 'view_crack',
      'view_period_start', 'color_green_pct', 'color_yellow_pct', 'color_red_above_pct', 'color_red_below_pct', 'color_max_pct']),
    points: readings.filter((r) => r.device_id === s.device_id && Date.parse(r.created_at) >= from)
      .map(({ created_at, current_value, tilt_x, tilt_y, temperature, voltage }) => ({ created_at, current_value, tilt_x, tilt_y, temperature, voltage })),
  };
}

// ── Routes: [method, pattern, handler(req, res, params, url)] ──
const routes = [
  ['POST', /^\/api\/auth\/login$/, async (req, res) => {
    const { username, password } = await readJson(req);
    if (!username || !password) fail(400, 'Введите логин и пароль');
    const user = userOf(String(username));
    if (!user || user.password !== String(password)) fail(401, 'Неверный логин или пароль');
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.username);
    send(res, 200, { token, role: user.role, username: user.username, locationIds: visibleIds(user), locationId: user.locationId ?? null });
  }],
  ['POST', /^\/api\/readings$/, async (req, res) => { // a sensor device's report; no user token
    const body = await readJson(req);
    const s = sensors.get(String(body.device_id ?? ''));
    if (!s) fail(404, `Датчик ${body.device_id} не найден`);
    const values = {};
    for (const k of READING_KEYS) values[k] = body[k] === undefined ? null : num(body[k], k);
    const r = storeReading(s.device_id, values, iso(Date.now()));
    const payload = { ...s, ...values, created_at: r.created_at, reading_at: r.created_at };
    emit('sensor_reading', s.location_id, payload);
    send(res, 201, payload);
  }],
  ['GET', /^\/api\/config$/, async (req, res, p, user) => send(res, 200, { colorKey })],
  ['GET', /^\/api\/locations$/, async (req, res, p, user) =>
    send(res, 200, [...locations.values()].filter((l) => canSee(user, l.id)).sort((a, b) => a.id - b.id).map(locationRow))],
  ['POST', /^\/api\/locations$/, async (req, res, p, user) => {
    needAdmin(user);
    const b = await readJson(req);
    const name = text(b.name ?? null);
    if (!name) fail(400, 'Укажите название объекта');
    const loc = { id: nextLocationId++, name, address: text(b.address ?? null) ?? '', lat: num(b.lat ?? 59.9343, 'lat'),
      lng: num(b.lng ?? 30.3351, 'lng'), has_modem: !!bool(b.has_modem ?? false, 'has_modem'), modem_online: !!bool(b.modem_online ?? false, 'modem_online') };
    locations.set(loc.id, loc);
    // Optional: usernames that get access to the new location (the admin sees it anyway).
    for (const u of Array.isArray(b.users) ? b.users.map(userOf) : []) if (u && !u.locationIds.includes(loc.id)) u.locationIds.push(loc.id);
    emit('location_added', loc.id, locationRow(loc));
    send(res, 201, locationRow(loc));
  }],
  ['GET', /^\/api\/locations\/([^/]+)$/, async (req, res, [id], user) => {
    const loc = locationFor(user, id);
    send(res, 200, {
      location: locationRow(loc),
      schemes: [...schemes.values()].filter((s) => s.location_id === loc.id).sort((a, b) => a.sort_order - b.sort_order || a.id - b.id),
      sensors: [...sensors.values()].filter((s) => s.location_id === loc.id).sort((a, b) => a.device_id.localeCompare(b.device_id)),
    });
  }],
  ['PUT', /^\/api\/locations\/([^/]+)\/name$/, async (req, res, [id], user) => {
    const loc = locationFor(user, id);
    const name = text((await readJson(req)).name ?? null);
    if (!name) fail(400, 'Название не может быть пустым');
    loc.name = name;
    emit('location_updated', loc.id, locationRow(loc));
    send(res, 200, locationRow(loc));
  }],
  ['PUT', /^\/api\/locations\/([^/]+)\/coords$/, async (req, res, [id], user) => {
    const loc = locationFor(user, id);
    const b = await readJson(req);
    const lat = num(b.lat ?? NaN, 'lat'); const lng = num(b.lng ?? NaN, 'lng');
    if (lat === null || lng === null || Math.abs(lat) > 90 || Math.abs(lng) > 180) fail(400, 'Некорректные координаты');
    Object.assign(loc, { lat, lng });
    emit('location_updated', loc.id, locationRow(loc));
    send(res, 200, locationRow(loc));
  }],
  ['POST', /^\/api\/locations\/([^/]+)\/sensors$/, async (req, res, [id], user) => {
    const loc = locationFor(user, id);
    const deviceId = text((await readJson(req)).device_id ?? null);
    if (!deviceId) fail(400, 'Укажите ID датчика');
    if (sensors.has(deviceId)) fail(409, `Датчик ${deviceId} уже существует`);
    const s = { device_id: deviceId, ...SENSOR_DEFAULTS, location_id: loc.id };
    sensors.set(deviceId, s);
    emit('sensor_added', loc.id, s);
    emit('location_updated', loc.id, locationRow(loc));
    send(res, 201, s);
  }],
  ['POST', /^\/api\/locations\/([^/]+)\/schemes$/, async (req, res, [id], user) => {
    const loc = locationFor(user, id);
    const { file, fields, truncated } = await readMultipart(req);
    if (truncated) fail(413, 'Файл схемы слишком большой');
    if (!file || file.length === 0) fail(400, 'Нет файла схемы (поле "scheme")');
    if (file[0] !== 0xff || file[1] !== 0xd8) fail(400, 'Схема должна быть в формате JPEG');
    const own = [...schemes.values()].filter((s) => s.location_id === loc.id);
    const kind = fields.kind === 'photo' ? 'photo' : 'plan';
    const scheme = schemeRow({ id: nextSchemeId++, location_id: loc.id, kind, name: text(fields.name ?? null) ?? `Схема ${own.length + 1}`,
      sort_order: own.length ? Math.max(...own.map((s) => s.sort_order)) + 1 : 0 });
    schemes.set(scheme.id, scheme);
    images.set(scheme.id, file);
    emit('scheme_added', loc.id, scheme);
    send(res, 201, scheme);
  }],
  ['DELETE', /^\/api\/schemes\/([^/]+)$/, async (req, res, [id], user) => {
    needAdmin(user);
    const scheme = schemes.get(Number(id));
    if (!scheme) fail(404, 'Схема не найдена');
    schemes.delete(scheme.id); images.delete(scheme.id);
    for (const s of sensors.values()) if (s.scheme_id === scheme.id) Object.assign(s, { scheme_id: null, scheme_x: null, scheme_y: null });
    const payload = { scheme_id: scheme.id, location_id: scheme.location_id };
    emit('scheme_deleted', scheme.location_id, payload);
    send(res, 200, payload);
  }],
  ['PUT', /^\/api\/sensors\/([^/]+)\/scheme-position$/, async (req, res, [dev], user) => {
    const s = sensorFor(user, dev);
    const b = await readJson(req);
    if (b.scheme_id === null) Object.assign(s, { scheme_id: null, scheme_x: null, scheme_y: null }); // unplace
    else {
      const scheme = schemes.get(num(b.scheme_id ?? NaN, 'scheme_id'));
      if (!scheme || scheme.location_id !== s.location_id) fail(400, 'Схема не найдена на объекте датчика');
      const x = num(b.scheme_x ?? NaN, 'scheme_x'); const y = num(b.scheme_y ?? NaN, 'scheme_y');
      if (x < 0 || x > 100 || y < 0 || y > 100) fail(400, 'Координаты на схеме задаются в процентах 0..100');
      Object.assign(s, { scheme_id: scheme.id, scheme_x: x, scheme_y: y });
    }
    emit('sensor_position_updated', s.location_id, s);
    send(res, 200, s);
  }],
  ['GET', /^\/api\/sensors\/([^/]+)\/chart$/, async (req, res, [dev], user) => send(res, 200, chartOf(sensorFor(user, dev)))],
  ['PUT', /^\/api\/sensors\/([^/]+)\/([^/]+)$/, async (req, res, [dev, what], user) => {
    const s = sensorFor(user, dev);
    const setting = Object.hasOwn(SETTINGS, what) ? SETTINGS[what] : fail(404, `Неизвестная настройка: ${what}`);
    const [event, fields] = setting;
    const b = await readJson(req);
    const given = Object.keys(fields).filter((k) => b[k] !== undefined);
    if (!given.length) fail(400, `Ожидаются поля: ${Object.keys(fields).join(', ')}`);
    const next = {};
    for (const k of given) next[fields[k][0]] = fields[k][1](b[k], k);
    const merged = { ...s, ...next };
    for (const ax of ['', 'tilt_x_', 'tilt_y_']) {
      const [lo, hi] = [merged[`${ax}critical_low`], merged[`${ax}critical_high`]];
      if ((`${ax}critical_low` in next || `${ax}critical_high` in next) && lo !== null && hi !== null && lo > hi) fail(400, 'Нижняя граница больше верхней');
    }
    Object.assign(s, next);
    emit(event, s.location_id, s);
    send(res, 200, s);
  }],
  ['DELETE', /^\/api\/sensors\/([^/]+)$/, async (req, res, [dev], user) => {
    needAdmin(user);
    const s = sensorFor(user, dev);
    sensors.delete(s.device_id);
    for (let i = readings.length - 1; i >= 0; i--) if (readings[i].device_id === s.device_id) readings.splice(i, 1);
    const payload = { device_id: s.device_id, location_id: s.location_id };
    emit('sensor_deleted', s.location_id, payload);
    const loc = locations.get(s.location_id);
    if (loc) emit('location_updated', loc.id, locationRow(loc));
    send(res, 200, payload);
  }],
  ['GET', /^\/api\/modem\/gap$/, async (req, res, p, user, url) => {
    const n = Number.parseInt(url.searchParams.get('limit') ?? '500', 10);
    const limit = Math.min(Math.max(Number.isFinite(n) ? n : 500, 1), 10000);
    const rows = [];
    for (let i = readings.length - 1; i >= 0 && rows.length < limit; i--) {
      const r = readings[i]; const s = sensors.get(r.device_id); const loc = s && locations.get(s.location_id);
      if (!loc || !loc.has_modem || !canSee(user, loc.id)) continue;
      rows.push({ id: r.id, device_id: r.device_id, voltage: r.voltage, position_mm: r.current_value, tilt_x: r.tilt_x,
        tilt_y: r.tilt_y, created_at: r.created_at, sname: s.sensor_type, location_name: loc.name });
    }
    send(res, 200, rows);
  }],
];

const server = http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, 'http://127.0.0.1');
    const img = /^\/uploads\/schemes\/(\d+)\.jpg$/.exec(url.pathname);
    if (img && (req.method === 'GET' || req.method === 'HEAD')) { // no token: the image loader sends none
      const data = images.get(Number(img[1]));
      if (!data) fail(404, 'Изображение не найдено');
      res.writeHead(200, { 'Content-Type': 'image/jpeg', 'Content-Length': data.length, 'Cache-Control': 'no-cache' });
      return res.end(req.method === 'HEAD' ? undefined : data);
    }
    let pathOk = false;
    for (const [method, re, handler] of routes) {
      const m = re.exec(url.pathname);
      if (!m) continue;
      pathOk = true;
      if (method !== req.method) continue;
      // Matched on the raw path, then decoded, so an encoded "/" in a device id stays in one segment.
      const params = m.slice(1).map((x) => { try { return decodeURIComponent(x); } catch (e) { fail(400, 'Некорректный путь'); } });
      const open = url.pathname === '/api/auth/login' || url.pathname === '/api/readings';
      return await handler(req, res, params, open ? null : authUser(req), url);
    }
    fail(pathOk ? 405 : 404, pathOk ? 'Метод не поддерживается' : 'Не найдено');
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    if (!res.headersSent) send(res, e.status || 500, { error: e instanceof HttpError ? e.message : 'Внутренняя ошибка сервера' });
  }
});

io = new Server(server, { transports: ['polling', 'websocket'], serveClient: false });
io.use((socket, next) => {
  const token = socket.handshake.auth && socket.handshake.auth.token;
  const username = tokens.get(String(token || ''));
  if (!username) return next(new Error('unauthorized'));
  socket.data.username = username;
  next();
});

server.on('error', (e) => { console.error(`cannot listen on 127.0.0.1:${PORT}: ${e.message}`); process.exit(1); });
server.listen(PORT, '127.0.0.1', () => console.log(`listening on http://127.0.0.1:${server.address().port}`));
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
