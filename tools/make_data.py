#!/usr/bin/env python3
"""Writes the game's data and its blank placeholder resources into src/main/resources:
game.dat (16-bit big-endian samples: car table, model samples, palettes, the track), the
.m3g files (a file identifier, a header section and a section of empty Mesh objects), blank
PNGs and a silent hit.wav. Run: python3 tools/make_data.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')

def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(os.path.join(OUT, name), 'wb').write(data)

def m3g(name, meshes):
    def section(objects):
        body = b''.join(bytes([t]) + struct.pack('<I', len(d)) + d for t, d in objects)
        head = b'\0' + struct.pack('<II', 13 + len(body), 13 + len(body))
        return head + body + struct.pack('<I', zlib.adler32(head + body))
    ident = b'\xabJSR184\xbb\r\n\x1a\n'
    mesh_section = section([(14, b'')] * meshes)
    size = 0
    for _ in range(2):  # the header holds the file size, which holds the header
        header = section([(0, bytes([1, 0, 0]) + struct.pack('<II', size, size) + b'\0')])
        size = len(ident) + len(header) + len(mesh_section)
    open(os.path.join(OUT, name), 'wb').write(ident + header + mesh_section)

class Data:
    def __init__(self):
        self.s = []
    def add(self, *values):
        for v in values:
            assert -32768 <= v <= 65535, v
            self.s.append(v & 0xffff)
    def colour(self, rgb):
        self.add(rgb >> 16, rgb & 0xffff)
    def offset(self):
        return len(self.s) * 2

# ---------------------------------------------------------------- the track
N, SPACING, HALF_WIDTH, ALT_SIDE = 48, 640, 512, 80     # node units: 16 car units, 1/16 scene unit
PRE, POST = 3, 4                                        # run-off quads before node 0 and after the last

def heading(i):
    i = min(max(i, 0), N - 1)
    return int(32768 + 7000 * math.sin(i * 0.35)) & 0xffff

def direction(h):
    a = h * 2 * math.pi / 65536
    return -math.cos(a), math.sin(a)

points = [(-15000.0, 0.0)]
for i in range(N - 1 + POST):
    dx, dz = direction(heading(i))
    points.append((points[-1][0] + SPACING * dx, points[-1][1] + SPACING * dz))
for i in range(PRE):
    dx, dz = direction(heading(0))
    points.insert(0, (points[0][0] - SPACING * dx, points[0][1] - SPACING * dz))

def node_heading(k):  # k counts from the first run-off point
    return heading(k - PRE)

# The ground: two vertices a point, across the road; vertex z is the node z negated.
vertices, triangles = [], []
for k, (x, z) in enumerate(points):
    a = (node_heading(k - 1) + node_heading(k)) / 2 if k > 0 else node_heading(k)
    a = a * 2 * math.pi / 65536
    for side in (-1, 1):
        vertices.append((round(x + side * HALF_WIDTH * math.sin(a)), round(-(z + side * HALF_WIDTH * math.cos(a))), 0))
for k in range(len(points) - 1):
    a, b, c, d = 2 * k, 2 * k + 1, 2 * k + 3, 2 * k + 2
    triangles += [[a, b, c], [a, c, d]]

def side(p, s, e):
    return (p[0] - s[0]) * (e[1] - s[1]) + (p[1] - s[1]) * (s[0] - e[0])

for t in triangles:  # CollisionMesh takes a point inside when it is on no edge's outer side
    v = [vertices[i] for i in t]
    centre = (sum(p[0] for p in v) / 3, sum(p[1] for p in v) / 3)
    if side(centre, v[0], v[1]) > 0:
        t.reverse()
edges = {}
for n, t in enumerate(triangles):
    for e in range(3):
        edges.setdefault(frozenset((t[e], t[(e + 1) % 3])), []).append((n, e))
neighbours = [[-1, -1, -1] for _ in triangles]
for shared in edges.values():
    if len(shared) == 2:
        (n1, e1), (n2, e2) = shared
        neighbours[n1][e1], neighbours[n2][e2] = n2, n1

def floor(x, z):
    p = (x, -z)
    for n, t in enumerate(triangles):
        v = [vertices[i] for i in t]
        if all(side(p, v[e], v[(e + 1) % 3]) <= 0 for e in range(3)):
            return n
    raise ValueError('node off the ground')

main, alt = [], []
for i in range(N):
    x, z = points[i + PRE]
    h = heading(i)
    a = h * 2 * math.pi / 65536
    ax, az = x + ALT_SIDE * math.sin(a), z + ALT_SIDE * math.cos(a)
    main.append((round(x), round(z), h - 65536 if h > 32767 else h, floor(x, z), i))
    alt.append((round(ax), round(az), h - 65536 if h > 32767 else h, floor(ax, az), i))

# Scene objects beside every third node: trees near the road, houses further off.
objects, near, lists = [], [], [[] for _ in range((N + 7) // 8)]
for i in range(1, N, 3):
    x, z = points[i + PRE]
    a = heading(i) * 2 * math.pi / 65536
    house = i % 2 == 0
    off = (1400 if house else 700) * (1 if (i // 3) % 2 else -1)
    objects.append((round(x + off * math.sin(a)), 0, round(z + off * math.cos(a)), heading(i), 1 if house else 0, 0 if house else i % 2))
    lane = i // 8
    if house:
        for r in range(max(lane - 1, 0), min(lane + 2, len(lists))):
            lists[r].append((len(objects) - 1, 2))
    else:
        near.append((lane, len(objects) - 1))

d = Data()
d.add(0)                                    # offset 0: where the track starts, filled in below
# ---------------------------------------------------------------- offset 2: the car table
d.add(2)                                    # engines: topSpeed, steerReturn, brakeShift, maxSteer, sideGrip, yawDamping, reverseSpeed
d.add(15000, 12, 8, 3000, 3, 20, 3000)
d.add(14500, 10, 8, 2800, 3, 20, 3000)
d.add(1)                                    # handlings: slipAngle, slipSteer, slipSpeedLoss, driftSteer, counterSteer, driftMaxSpeed, driftRecovery
d.add(24, 48, 64, 12, 96, 13000, 2000)
d.add(2, 1)                                 # overlay types: stripe tinted, number plain
model_rows = len(d.s)
for extents in ((540, 250, 540, 250), (560, 240, 520, 240)):
    d.add(0, 0, *extents, 4, 6, 20, 10)     # sample and palette offsets filled in below; overlay positions
d.add(2, 1, 4, 0, 1, 2, 3)                  # wheels: 2 meshes, own texture, drawn at samples 0..3
d.add(2, 2, 1, 9)                           # spoiler: 2 meshes, body texture, drawn at sample 9
d.add(3)                                    # trims: model, colour, engine, handling, part slots, overlays
d.add(0, 0, 0, 0, 0, 0, 1, 0)
d.add(1, 1, 1, 0, 1, 255, 1, 1)
d.add(0, 2, 1, 0, 1, 1, 0)
samples = [(-230, 80, -380), (230, 80, -380), (-230, 80, 380), (230, 80, 380), (0, 0, 0), (0, 0, 0), (0, 0, 0),
           (-230, 0, 380), (230, 0, 380), (0, 300, 480), (-120, 100, 560), (120, 100, 560), (0, 0, 0),
           (0, 400, 0), (0, 0, 0), (0, 0, 0)]     # x, height, z in car units; z forward negative
for m in range(2):
    d.s[model_rows + m * 10] = d.offset()
    d.add(16)
    for x, y, z in samples:
        d.add(x * 4, -z * 4, y * 4)
    d.s[model_rows + m * 10 + 1] = d.offset()
    d.add(2, 3)                             # palette: 2 rows of 3 colours
    for c in (0xcc2020, 0x2040cc, 0xe0c020, 0x202020, 0xf0f0f0, 0x20a040):
        d.colour(c)
# ---------------------------------------------------------------- the track
d.s[0] = d.offset()
d.add(N)
for node in main + alt:
    d.add(*node)
for i in range(N):                          # visible list, lane, visible mask, scenery tile
    d.add(i // 8, i // 8, 3, 200 + (i // 8) % 2)
d.add(0x2000, 0, 3000, 3, 8, 4, 6, 1024, 10)  # option bits, analog drift, AI tuning, damage scale x256, tile offset
d.colour(0x6080c0)                          # the sky above the tiles
d.add(0)                                    # shadow scale
ground = [0, 0, 0, 0, 0, 0, 12, len(vertices)]
for v in vertices:
    ground += v
ground.append(len(triangles))
for t, n in zip(triangles, neighbours):
    ground += [1] + t + n
d.add(len(ground), *ground)
d.add(len(objects))
for o in objects:
    d.add(*o)
d.add(len(lists))
for l in lists:
    d.add(len(l))
    for entry in l:
        d.add(*entry)
d.add(len(near))
for pair in near:
    d.add(*pair)
d.add(1, 512, 128, 0, 2, 0, 0, 1)           # one texture animation: step, period, mode, direction, speed, scale
d.add(1, 0)                                 # one animated buffer on that register
assert d.offset() < 32768
open(os.path.join(OUT, 'game.dat'), 'wb').write(struct.pack('>%dH' % len(d.s), *d.s))

# ---------------------------------------------------------------- blank placeholders
for name, meshes in (('car0.m3g', 4), ('car1.m3g', 4), ('wheels.m3g', 2), ('spoiler.m3g', 2), ('flame.m3g', 1),
                     ('skid.m3g', 1), ('marker.m3g', 1), ('trees.m3g', 2), ('houses.m3g', 1)):
    m3g(name, meshes)
for name, w, h, rgb in (('img294.png', 120, 80, (90, 90, 90)), ('img100.png', 120, 80, (90, 90, 90)),
                        ('img124.png', 240, 40, (60, 60, 60)), ('img106.png', 240, 320, (40, 40, 60)),
                        ('img118.png', 240, 320, (40, 60, 40)), ('img200.png', 80, 60, (70, 110, 70)),
                        ('img201.png', 80, 60, (110, 100, 80))):
    png(name, w, h, rgb)
for name in ('car0.png', 'car1.png', 'rim.png', 'spoiler.png', 'stripe.png', 'number.png', 'flame0.png',
             'flame1.png', 'smoke.png', 'spark.png'):
    png(name, 16, 16, (255, 255, 255))
rate, count = 8000, 800
open(os.path.join(OUT, 'hit.wav'), 'wb').write(b'RIFF' + struct.pack('<I', 36 + count) + b'WAVEfmt '
    + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', count) + b'\x80' * count)
