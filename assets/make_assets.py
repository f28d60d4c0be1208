#!/usr/bin/env python3
"""Remakes the game's placeholder resources from this folder's plain files.

Writes src/main/resources/data.spg (the asset pack) and the jar's images and sound. Every image is
a blank flat-colour PNG and every sound is silent: the art and sounds are placeholders. Run it from
anywhere: python3 assets/make_assets.py

Pack layout (read by unnamed.StringTable): entry count, then per entry its id (long), offset and
length (ints, offsets from the end of the index), then the entries. A sprite entry is its frame
count (short), six shorts per frame (x, y, width, height, anchor x, anchor y) and a PNG."""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
OUT = os.path.join(ROOT, "src", "main", "resources")
TABLES = os.path.join(ROOT, "src", "main", "java", "unnamed", "Tables.java")


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def colour(n):
    return ((n * 97) % 200 + 40, (n * 53) % 200 + 40, (n * 151) % 200 + 40)


def sprite(frames, w, h, n, anchor="centre"):
    """frames of w x h side by side, drawn centred or from their bottom-left corner."""
    ax, ay = (0, h) if anchor == "bottom-left" else (w // 2, h // 2) if anchor == "centre" else (w // 2, h)
    table = b"".join(struct.pack(">6h", i * w, 0, w, h, ax, ay) for i in range(frames))
    return struct.pack(">h", frames) + table + png(w * frames, h, colour(n))


def midi(ticks=384):
    track = bytes([0, 0x90, 60, 0]) + bytes([0x83, 0x00, 0x80, 60, 0]) + bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def wav(samples=800):
    data = bytes([128]) * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def tables():
    src = open(TABLES, encoding="utf-8").read()
    bands = {}
    for name, body in re.findall(r"long\[\] (\w+) = \{([^}]*)\}", src):
        bands[name] = [int(v) for v in re.findall(r"-?\d+", body)]
    bands["stageData"] = [int(v) for v in re.findall(r"-?\d+", src.split("return new long[] {")[1].split("}")[0])]
    return bands


def texts():
    table = {}
    for line in open(os.path.join(HERE, "texts.txt"), encoding="utf-8"):
        if line.strip() and not line.startswith("#"):
            key, text = line.rstrip("\n").split("\t", 1)
            table[int(key)] = text
    worlds = [table[32], table[33], table[34]]
    for stage in range(45):
        table[177 + stage] = "%s %d" % (worlds[stage // 15], stage % 15 + 1)
    size = max(table) + 1
    out = struct.pack(">i", size)
    for i in range(size):
        data = table.get(i, "").encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    # stage map: 45 rows of one column, the stage's group
    out += struct.pack(">ii", 45, 1) + b"".join(struct.pack(">i", stage // 15) for stage in range(45))
    return out


def stage(i):
    """run length, ramp height, target distance (cm) and wind (cm/s^2) of stage i."""
    n = i % 15
    return struct.pack(">4i", 1000 + n * 40, 400, 2800 + n * 60 + (i // 15) * 150, (n % 5 - 2) * 30)


def pack():
    b = tables()
    entries = {-4294967296: texts()}
    a = b["menuAssets"]
    entries[a[1]] = png(60, 30, colour(1))          # wheel slot backgrounds, 2 frames
    entries[a[2]] = png(240, 320, colour(2))        # title picture
    entries[a[3]] = png(240, 60, colour(3))         # band behind the wheel
    entries[a[4]] = png(200, 24, colour(4))         # menu title plate
    entries[a[5]] = sprite(29, 24, 24, 5)           # slot icons
    entries[a[6]] = png(128, 32, colour(6))         # characters on the pick wheel, 4 frames
    for i, track in enumerate(b["musicTracks"]):
        entries[track] = midi()
    for i, c in enumerate(b["characterSprites"]):
        entries[c] = sprite(4, 24, 24, 10 + i, "bottom")
    for group in ("sceneSpritesA", "sceneSpritesB", "sceneSpritesC"):
        ids = b[group]
        entries[ids[0]] = sprite(3, 302, 60, 26, "bottom-left")
        entries[ids[1]] = sprite(23, 16, 16, 36)
    mimes = [1, 1, 3, 3]                             # MainGame.stageSoundTypes[1..4]
    for i, e in enumerate(b["stageSounds"]):
        entries[e] = midi() if mimes[i] == 1 else wav()
    for i, s in enumerate(b["stageData"]):
        entries[s] = stage(i)
    g = b["commonAssets"]
    entries[g[0]] = sprite(14, 12, 12, 40)          # arrows and markers
    entries[g[1]] = sprite(34, 8, 8, 41)            # particles
    entries[g[5]] = png(160, 80, colour(42))        # logo
    entries[g[6]] = png(16, 16, colour(43))         # loading tile
    for h in b["menuSounds"]:
        entries[h] = wav()
    for i, k in enumerate(b["playerMarkers"]):
        entries[k] = sprite(1, 10, 10, 50 + i)
    for ids in b.values():
        for i in ids:
            entries.setdefault(i, b"")
    index, body = b"", b""
    for key in sorted(entries):
        index += struct.pack(">qii", key, len(body), len(entries[key]))
        body += entries[key]
    return struct.pack(">i", len(entries)) + index + body


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


write("data.spg", pack())
write("title.png", png(128, 36 * 24, colour(60)))
write("softkey.png", png(36, 5 * 18, colour(61)))
write("start.png", png(48, 16, colour(62)))
write("moregame.png", png(128, 24, colour(63)))
write("speed.png", png(48, 16, colour(64)))
sizes = {"soft": (40, 85), "last": (240, 120), "gamelogo": (120, 60), "sound": (100, 40), "star": (25, 20),
         "cmcc": (40, 30), "sp": (40, 30), "cp": (40, 30), "bg": (240, 120), "des0": (40, 30), "des1": (40, 30),
         "roll0": (40, 30), "roll1": (40, 30), "roll2": (40, 30)}
for n, (name, (w, h)) in enumerate(sorted(sizes.items())):
    write("standard/%s.png" % name, png(w, h, colour(70 + n)))
write("standard/sound.mid", midi())
