#!/usr/bin/env python3
"""Writes the game's data archives to src/main/resources from the lists beside this script.

  texts.txt    texts of the language table "/EN" (entry 0 menus, entry 1 in game)
  sprites.txt  frame sizes and animations of every sprite in "/2", "/4", "/5" and "/7"
  stages.txt   the stage layout and the per-stage settings of the stage packs "/9".."/43"

Run: python3 tools/mkdata.py   (no arguments; stdlib only)

Archive (reader GameCanvas.17 openArchive/readSize, objects MainCanvas readObject), little-endian:
  u16 entry count, u16 segment count (1), u16 first id of the segment (0),
  (count + 1) x u32 absolute entry offsets (the header included); entry i = [off[i], off[i+1]).
  A non-empty entry starts with a flag byte; 0 = stored (the only kind written here).
Object: header byte (type | 8 when the length is u16 | element size << 4), the length, the data.
Text table: u32 N, N x u32 cumulative end offsets, the UTF-8 bytes of the N texts.
"""
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def archive(entries):
    """entries: list of bytes (b'' = empty entry); each non-empty one is stored with flag 0."""
    data = [b'\0' + e if e else b'' for e in entries]
    n = len(data)
    pos = 6 + 4 * (n + 1)
    offs = []
    for d in data:
        offs.append(pos)
        pos += len(d)
    offs.append(pos)
    return struct.pack('<HHH', n, 1, 0) + struct.pack('<%dI' % (n + 1), *offs) + b''.join(data)


def obj(kind, values):
    """kind 'b' byte[], 'h' short[] (stored u16), 'i' int[] (s32), as readObject reads them."""
    typ, elem, fmt = {'b': (0, 0, 'b'), 'h': (1, 1, 'H'), 'i': (2, 2, 'i')}[kind]
    n = len(values)
    head = struct.pack('<BH', typ | 8 | elem << 4, n) if n > 255 else struct.pack('<BB', typ | elem << 4, n)
    return head + struct.pack('<%d%s' % (n, fmt), *values)


def png(w, h):
    """A fully transparent RGBA PNG."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * 4 * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def read_lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.lstrip().startswith('#'):
                yield line


def texts():
    """Both entries of the text table; ids not listed read "Text <id>"."""
    tables, section = ({'0': {}, '1': {}}), ['0', '1']
    for line in read_lines('texts.txt'):
        m = re.match(r'\[(\*|0|1)\]$', line.strip())
        if m:
            section = ['0', '1'] if m.group(1) == '*' else [m.group(1)]
            continue
        num, text = line.split('\t', 1)
        for s in section:
            tables[s][int(num)] = text.replace('\\n', '\n')
    count = max(max(t) for t in tables.values()) + 1
    out = []
    for s in '01':
        blobs = [tables[s].get(i, 'Text %d' % i).encode('utf-8') for i in range(count)]
        ends, total = [], 0
        for b in blobs:
            total += len(b)
            ends.append(total)
        out.append(struct.pack('<I', count) + struct.pack('<%dI' % count, *ends) + b''.join(blobs))
    return out, count


def level_map():
    """"/8" entry 0: one type-22 record per map cell (u16 words: type, id, x, y, N=4, 3 x 0, cell)."""
    cells = [(30, 60), (88, 45), (146, 60), (40, 110), (136, 110), (60, 160), (116, 160)]
    return b''.join(struct.pack('<9H', 22, i, x, y - 29, 4, 0, 0, 0, i) for i, (x, y) in enumerate(cells))


def stages():
    """The stage packs "/9".."/43": entry 0 = the layout records of stages.txt (u16 LE fields
    f0 type, f1 id, f2 x, f3 y, f4 = N, then N more from f5 on), the settings record (type 98)
    first."""
    layout, settings = [], {}
    for line in read_lines('stages.txt'):
        toks = line.split('#')[0].split()
        if toks[0] == 'settings':
            first, _, last = toks[1].partition('-')
            for st in range(int(first), int(last or first) + 1):
                settings[st] = [int(t) for t in toks[2:]]
            continue
        vals = [65535 if t == '-' else int(t) & 0xffff for t in toks]
        layout.append(vals[:4] + [len(vals) - 4] + vals[4:])
    rec = b''.join(struct.pack('<%dH' % len(r), *r) for r in layout)
    packs = {}
    for st in range(35):
        time, goal, expert, per, pay, count = settings[st]
        head = [98, 0, 0, 0, 16, 0, 0, 0, time, goal, expert, per, pay, count] + [65535] * 7
        packs[str(st + 9)] = archive([struct.pack('<21H', *head) + rec])
    return packs


def rgb565(c):
    v = int(c, 16)
    return (v >> 19 & 31) << 11 | (v >> 10 & 63) << 5 | (v >> 3 & 31)


def sprite(frames, anims, font=None, colors=('FFFFFF',)):
    """Sprite.load format: u16 format, u8 palette count + u16 RGB565 each, [u8 style, u8 size],
    u16 frame count + (ox, oy, w, h) each (s8, or s16 with format bit 0x400), u16 animation count,
    per animation u16 step count + (u16 frame, u16 ms) each."""
    flat = [v for f in frames for v in f]
    wide = any(v < -128 or v > 127 for v in flat)
    out = struct.pack('<HB', (1 if font else 0) | (0x400 if wide else 0), len(colors))
    out += b''.join(struct.pack('<H', rgb565(c)) for c in colors)
    if font:
        out += struct.pack('<BB', *font)
    out += struct.pack('<H', len(frames)) + struct.pack('<%d%s' % (len(flat), 'h' if wide else 'b'), *flat)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += struct.pack('<H', len(steps)) + b''.join(struct.pack('<HH', f, 100) for f in steps)
    return out


def parse_frames(tok):
    m = re.match(r'(\d+)@(\d+)x(\d+)(c|t|b|bl|br|)(?:([+-]\d+)([+-]\d+))?$', tok)
    n, w, h, a = int(m.group(1)), int(m.group(2)), int(m.group(3)), m.group(4)
    ox, oy = {'': (0, 0), 'c': (-(w // 2), -(h // 2)), 't': (-(w // 2), 0), 'b': (-(w // 2), -h), 'bl': (0, -h), 'br': (-w, -h)}[a]
    return [(ox + int(m.group(5) or 0), oy + int(m.group(6) or 0), w, h)] * n


def sprites():
    """{archive: {entry: bytes}} from sprites.txt."""
    specs, defaults = {}, {}
    for line in read_lines('sprites.txt'):
        key, *toks = line.split()
        arc, ent = key.split('/')
        spec = {'frames': [], 'anims': (0, 0), 'font': None, 'rgb': 'FFFFFF'}
        i = 0
        while i < len(toks):
            t = toks[i]
            if t == 'default':
                pass
            elif t == 'font':
                spec['font'] = (int(toks[i + 1]), int(toks[i + 2]))
                i += 2
            elif t in ('rgb', 'palette', 'png'):
                spec[t] = toks[i + 1]
                i += 1
            elif '@' in t:
                spec['frames'] += parse_frames(t)
            else:
                m = re.match(r'(\d+)\*(\d+)(?:\+(\d+))?$', t)
                spec['anims'] = (int(m.group(1)), int(m.group(2)))
                spec['first'] = int(m.group(3) or 0)
            i += 1
        if 'default' in toks:
            first, last = map(int, ent.split('-'))
            defaults[arc] = spec
            for e in range(first, last + 1):
                specs.setdefault(arc, {}).setdefault(e, None)
        else:
            specs.setdefault(arc, {})[int(ent)] = spec
    result = {}
    for arc, entries in specs.items():
        d = defaults.get(arc)
        for e, spec in entries.items():
            spec = spec or {'frames': [], 'anims': (0, 0), 'font': None, 'rgb': 'FFFFFF'}
            if 'png' in spec:
                w, h = map(int, spec['png'].split('x'))
                data = png(w, h)
            elif 'palette' in spec:
                data = obj('h', [rgb565(c) for c in spec['palette'].split(',')])
            else:
                frames, (na, ns) = list(spec['frames']), spec['anims']
                if d:
                    frames += d['frames'][len(frames):]
                    na, ns = max(na, d['anims'][0]), ns or d['anims'][1]
                first = spec.get('first', 0)
                anims = [[(first + a + s) % len(frames) for s in range(ns)] for a in range(na)]
                data = sprite(frames, anims, spec['font'], spec['rgb'].split(','))
            result.setdefault(arc, {})[e] = data
    return result


def wav(ms=100, rate=8000):
    """A silent 8-bit mono PCM WAV clip."""
    n = rate * ms // 1000
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def main():
    files = {}
    text, count = texts()
    files['EN'] = archive(text)
    for arc, entries in sprites().items():
        files[arc] = archive([entries.get(i, b'') for i in range(max(entries) + 1)])
    # "/1": object 0 the quarter-wave sine table (angle 256 = one turn), object 1 read and dropped
    files['1'] = archive([obj('i', [round(256 * math.sin(i * math.pi / 128)) for i in range(65)]), obj('i', [])])
    # "/6": objects 0-16 (5, 8, 9, 10 and 16 kept as int[]; nothing reads their values)
    files['6'] = archive([obj('i', [0] * 16) for _ in range(17)])
    files['8'] = archive([level_map()])
    files.update(stages())
    # sounds: SoundPlayer.load("/3", i) plays entry i as audio/x-wav (0-8 music: 2 s, the rest
    # effects); load step 40 only opens "/0" (before SoundPlayer.allocate) and reads nothing from it
    files['3'] = archive([wav(2000 if i < 9 else 100) for i in range(47)])
    files['0'] = archive([])
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %7d bytes' % (name, len(data)))
    print('texts: ids 0..%d in both entries' % (count - 1))


if __name__ == '__main__':
    main()
