#!/usr/bin/env python3
# Writes the sample catalog that the content server stand-in (com/ixtafen/server/ContentServer.java)
# serves from stubs/content/. Run once from the project root: python3 stubs/make_content.py
# Needs cwebp (Debian package webp). Every picture is made here from simple shapes.
import io, json, math, os, struct, subprocess, tempfile, zipfile, zlib
from collections import deque

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'content')
S = 128                    # index and outline size
THRESHOLD = 4              # header field 6: regions with a smaller radius are filled automatically
DAY = 86400000
T0 = 1546300800000         # 2019-01-01 UTC. A new user's app shifts catalog times so that
                           # 2019-02-28 becomes today: star (2019-02-28) is today's new work


def png(w, h, pixels):
    rows = b''.join(b'\0' + bytes(c for p in pixels[y * w:(y + 1) * w] for c in p) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def webp(w, h, pixels, lossless=True):
    with tempfile.TemporaryDirectory() as d:
        src, dst = os.path.join(d, 'a.png'), os.path.join(d, 'a.webp')
        open(src, 'wb').write(png(w, h, pixels))
        args = ['cwebp', '-quiet', '-exact', '-lossless', '-z', '9'] if lossless else ['cwebp', '-quiet', '-q', '60']
        subprocess.run(args + [src, '-o', dst], check=True)
        return open(dst, 'rb').read()


def hexrgb(h):
    return (int(h[0:2], 16), int(h[2:4], 16), int(h[4:6], 16))


# Shapes: ('circle', cx, cy, r) ('ellipse', cx, cy, rx, ry) ('rect', x, y, w, h) ('poly', [(x, y), ...])
def inside(shape, x, y):
    k = shape[0]
    if k == 'circle':
        return (x - shape[1]) ** 2 + (y - shape[2]) ** 2 <= shape[3] ** 2
    if k == 'ellipse':
        return ((x - shape[1]) / shape[3]) ** 2 + ((y - shape[2]) / shape[4]) ** 2 <= 1
    if k == 'rect':
        return shape[1] <= x < shape[1] + shape[3] and shape[2] <= y < shape[2] + shape[4]
    pts, c, j = shape[1], False, len(shape[1]) - 1
    for i in range(len(pts)):
        (xi, yi), (xj, yj) = pts[i], pts[j]
        if (yi > y) != (yj > y) and x < (xj - xi) * (y - yi) / (yj - yi) + xi:
            c = not c
        j = i
    return c


def svg_of(shape):
    k = shape[0]
    st = 'fill="none" stroke="#000" stroke-width="1.5"'
    if k == 'circle':
        return '<circle cx="%g" cy="%g" r="%g" %s/>' % (shape[1], shape[2], shape[3], st)
    if k == 'ellipse':
        return '<ellipse cx="%g" cy="%g" rx="%g" ry="%g" %s/>' % (shape[1], shape[2], shape[3], shape[4], st)
    if k == 'rect':
        return '<rect x="%g" y="%g" width="%g" height="%g" %s/>' % (shape[1], shape[2], shape[3], shape[4], st)
    return '<polygon points="%s" %s/>' % (' '.join('%g,%g' % p for p in shape[1]), st)


def star(cx, cy, r1, r2):
    return [(cx + (r1 if i % 2 == 0 else r2) * math.sin(i * math.pi / 5),
             cy - (r1 if i % 2 == 0 else r2) * math.cos(i * math.pi / 5)) for i in range(10)]


# name -> (background colour, [(shape, colour), ...] painted in order), texture layer or not
WORKS = {
    'fish': ('4FC3F7', [(('ellipse', 60, 64, 34, 20), 'FF8A65'), (('poly', [(90, 64), (118, 42), (118, 86)]), 'FF8A65'),
                        (('circle', 44, 58, 6), '263238'), (('circle', 24, 22, 9), 'E1F5FE'), (('circle', 100, 18, 7), 'E1F5FE')], False),
    'shell': ('FFE0B2', [(('poly', [(64, 100), (20, 56), (34, 34)]), 'F48FB1'), (('poly', [(64, 100), (34, 34), (64, 24), (94, 34)]), 'F8BBD0'),
                         (('poly', [(64, 100), (94, 34), (108, 56)]), 'F48FB1'), (('rect', 50, 98, 28, 14), 'BCAAA4')], False),
    'flower': ('C5E1A5', [(('rect', 59, 70, 10, 58), '66BB6A'), (('circle', 64, 34, 16), 'F06292'), (('circle', 64, 74, 16), 'F06292'),
                          (('circle', 44, 54, 16), 'F06292'), (('circle', 84, 54, 16), 'F06292'), (('circle', 64, 54, 12), 'FFD54F')], False),
    'star': ('303F9F', [(('circle', 100, 26, 16), 'FFF9C4'), (('poly', star(58, 70, 44, 18)), 'FFEB3B')], True),
    'cat': ('FFF8E1', [(('poly', [(30, 50), (36, 14), (58, 36)]), 'FFB74D'), (('poly', [(98, 50), (92, 14), (70, 36)]), 'FFB74D'),
                       (('circle', 64, 70, 40), 'FFB74D'), (('circle', 48, 62, 7), '4E342E'), (('circle', 80, 62, 7), '4E342E'),
                       (('poly', [(54, 80), (74, 80), (64, 94)]), 'F48FB1')], False),
    'bird': ('B3E5FC', [(('poly', [(96, 56), (122, 64), (96, 72)]), 'FFA000'), (('circle', 62, 68, 36), 'EF5350'),
                        (('ellipse', 52, 80, 22, 12), 'C62828'), (('circle', 78, 54, 7), '212121')], False),
}


def render(name):
    bg, shapes, texture = WORKS[name]
    layer = [0] * (S * S)
    for y in range(S):
        for x in range(S):
            for i, (sh, _) in enumerate(shapes):
                if inside(sh, x + .5, y + .5):
                    layer[y * S + x] = i + 1
    colours = [bg] + [c for _, c in shapes]
    # regions: 4-connected parts of each layer
    region = [-1] * (S * S)
    regions = []
    for p in range(S * S):
        if region[p] >= 0:
            continue
        rid = len(regions)
        pix, q = [], deque([p])
        region[p] = rid
        while q:
            c = q.popleft()
            pix.append(c)
            x, y = c % S, c // S
            for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
                n = ny * S + nx
                if 0 <= nx < S and 0 <= ny < S and region[n] < 0 and layer[n] == layer[p]:
                    region[n] = rid
                    q.append(n)
        regions.append((colours[layer[p]], pix))
    # slivers of a few pixels (where shapes overlap) join the neighbour they touch most
    for rid, (colour, pix) in enumerate(regions):
        if 0 < len(pix) < 12:
            touch = {}
            for c in pix:
                x, y = c % S, c // S
                for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
                    if 0 <= nx < S and 0 <= ny < S and region[ny * S + nx] != rid:
                        touch[region[ny * S + nx]] = touch.get(region[ny * S + nx], 0) + 1
            to = max(touch, key=touch.get)
            for c in pix:
                region[c] = to
            regions[to][1].extend(pix)
            pix.clear()
    kept = [r for r in range(len(regions)) if regions[r][1]]
    renum = {r: i for i, r in enumerate(kept)}
    region = [renum[r] for r in region]
    regions = [regions[r] for r in kept]
    rows = []
    keys = []
    for rid, (colour, pix) in enumerate(regions):
        key = '%02X%02X' % (0x10 + rid * 0x11, 0x20 + rid * 0x07)   # index pixel RGB = key + "00"
        keys.append(key)
        # largest distance to another region (or the edge): where the number goes, and its radius
        dist = {}
        q = deque()
        own = set(pix)
        for c in pix:
            x, y = c % S, c // S
            if any(not (0 <= nx < S and 0 <= ny < S) or (ny * S + nx) not in own
                   for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1))):
                dist[c] = 1
                q.append(c)
        while q:
            c = q.popleft()
            x, y = c % S, c // S
            for nx, ny in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1), (x + 1, y + 1), (x - 1, y - 1), (x + 1, y - 1), (x - 1, y + 1)):
                n = ny * S + nx
                if 0 <= nx < S and 0 <= ny < S and n in own and n not in dist:
                    dist[n] = dist[c] + 1
                    q.append(n)
        best = max(pix, key=lambda c: (dist[c], -c))
        xs, ys = [c % S for c in pix], [c // S for c in pix]
        rows.append('%s,%s,%d,%d,%d,%d,%d,%d,%d' % (key, colour, best % S, best // S, dist[best],
                                                    min(xs), min(ys), max(xs) - min(xs) + 1, max(ys) - min(ys) + 1))
    # header: coordinate size, region count, index width, index height, outline width, outline height,
    # radius threshold[, "texture" when a colour layer name-color.webp is in the zip]
    header = '%d,%d,%d,%d,%d,%d,%d' % (S, len(regions), S, S, S, S, THRESHOLD) + (',texture' if texture else '')
    csv = '\n'.join([header] + rows) + '\n'
    index = [hexrgb(keys[region[p]] + '00') for p in range(S * S)]
    painted = [hexrgb(regions[region[p]][0]) for p in range(S * S)]
    svg = ('<svg xmlns="http://www.w3.org/2000/svg" width="%d" height="%d" viewBox="0 0 %d %d">' % (S, S, S, S)
           + ''.join(svg_of(sh) for sh, _ in shapes) + '</svg>\n')
    # thumbnail: the line art, black where neighbouring pixels belong to different regions
    line = []
    for p in range(S * S):
        x, y = p % S, p // S
        edge = (x + 1 < S and region[p + 1] != region[p]) or (y + 1 < S and region[p + S] != region[p])
        line.append((40, 40, 40) if edge else (255, 255, 255))
    return csv, svg, index, painted, line, texture


def zip_bytes(entries):
    b = io.BytesIO()
    with zipfile.ZipFile(b, 'w', zipfile.ZIP_DEFLATED) as z:
        for n, data in entries:
            info = zipfile.ZipInfo(n, (2019, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)
    return b.getvalue()


def solid(w, h, colour, mark):
    c, m = hexrgb(colour), hexrgb(mark)
    return [m if ((x - w / 2) ** 2 + (y - h / 2) ** 2) <= (min(w, h) / 3) ** 2 else c for y in range(h) for x in range(w)]


def main():
    os.makedirs(OUT, exist_ok=True)
    for name in WORKS:
        csv, svg, index, painted, line, texture = render(name)
        entries = [(name + '.csv', csv), (name + '.svg', svg), (name + '.webp', webp(S, S, index))]
        if texture:
            entries.append((name + '-color.webp', webp(S, S, painted, False)))
        open(os.path.join(OUT, name + '.zip'), 'wb').write(zip_bytes(entries))
        small = [line[(y * 2) * S + x * 2] for y in range(S // 2) for x in range(S // 2)]
        open(os.path.join(OUT, name + '.webp'), 'wb').write(webp(S // 2, S // 2, small, False))
    for thumb, colour, mark in (('ocean', '4FC3F7', '0277BD'), ('garden', 'AED581', 'F06292')):
        open(os.path.join(OUT, thumb + '-large.webp'), 'wb').write(webp(160, 80, solid(160, 80, colour, mark), False))
        open(os.path.join(OUT, thumb + '.webp'), 'wb').write(webp(48, 48, solid(48, 48, colour, mark), False))

    def pics(*items):
        return [{'name': n, 'createdAt': T0 + d * DAY, 'updatedAt': T0 + d * DAY} for n, d in items]
    # Newest first in each list: a sync adds a category's works up to the first one already stored.
    online = {
        'themes': [
            {'name': 'Garden', 'thumb': 'garden', 'bgColor': 'AED581', 'createdAt': T0 + 40 * DAY, 'updatedAt': T0 + 40 * DAY,
             'pics': pics(('flower', 40))},
            {'name': 'Ocean Life', 'thumb': 'ocean', 'bgColor': '4FC3F7', 'createdAt': T0 + 20 * DAY, 'updatedAt': T0 + 20 * DAY,
             'pics': pics(('fish', 20), ('shell', 21))},
        ],
        'categories': [
            {'name': 'Featured', 'createdAt': T0, 'updatedAt': T0, 'pics': pics(('star', 58))},
            {'name': 'Animals', 'createdAt': T0, 'updatedAt': T0, 'pics': pics(('bird', 30), ('cat', 10))},
        ],
    }
    lang = {
        'Garden': {'en': 'Garden', 'fr': 'Jardin'},
        'Ocean Life': {'en': 'Ocean Life', 'fr': 'Vie marine'},
        'Featured': {'en': 'Featured', 'fr': 'En vedette'},
        'Animals': {'en': 'Animals', 'fr': 'Animaux'},
    }
    open(os.path.join(OUT, 'online.json.zip'), 'wb').write(zip_bytes([('online.json', json.dumps(online, indent=1))]))
    open(os.path.join(OUT, 'lang.json.zip'), 'wb').write(zip_bytes([('lang.json', json.dumps(lang, indent=1, ensure_ascii=False))]))


if __name__ == '__main__':
    main()
