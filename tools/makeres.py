#!/usr/bin/env python3
"""Writes the plainest working data set src/main/resources/res/*.bin and re-parses it.

Python 3 standard library only. Run from anywhere: python3 tools/makeres.py
Formats (big-endian, as java.io.DataInputStream):
  pack      u16 n; n x {i32 offset, i32 length}; data. Identical entries share one offset.
  table     u16 rows; rows x {u16 cols; cols x writeUTF string}
  spt entry u8 flags (0x04 = animation set only, no Sprite2); u8 format; i16 regionCount;
            regions {i16 x, i16 y, u8 w, u8 h}; i8 imageCount (1);
            then always the set section: i16 extentL, T, R, B; u8 A;
            A x {i16 hitL, T, R, B; i16 altL, T, R, B; u8 F; F x {u8 parts; parts x {i16 word, i16 dx, i16 dy}}}
The art is flat-colour placeholder PNGs. No /_bb is made.
"""

import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources", "res")


# ---------------------------------------------------------------- primitives

def u8(v):
    return struct.pack(">B", v & 0xFF)


def i8(v):
    return struct.pack(">b", v)


def i16(v):
    return struct.pack(">h", v)


def u16(v):
    return struct.pack(">H", v)


def i32(v):
    return struct.pack(">i", v)


def utf(s):
    """DataOutputStream.writeUTF (the text holds no NUL and no characters beyond the BMP)."""
    b = s.encode("utf-8")
    return u16(len(b)) + b


def butf(s):
    """ScriptReader.readUtf: one signed length byte, then UTF-8."""
    b = s.encode("utf-8")
    assert len(b) <= 127, s
    return i8(len(b)) + b


def pack(entries):
    """entries: list of bytes or None (absent = length 0)."""
    n = len(entries)
    head = 2 + 8 * n
    index, data, seen = [], bytearray(), {}
    for e in entries:
        if not e:
            index.append((0, 0))
            continue
        e = bytes(e)
        if e not in seen:
            seen[e] = head + len(data)
            data += e
        index.append((seen[e], len(e)))
    return u16(n) + b"".join(i32(o) + i32(l) for o, l in index) + bytes(data)


def table(rows):
    out = u16(len(rows))
    for row in rows:
        out += u16(len(row))
        for cell in row:
            out += utf(str(cell))
    return out


def png(w, h, pixel, key=None):
    """RGB PNG; pixel(x, y) gives 0xRRGGBB; pixels of colour key are transparent."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = pixel(x, y)
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))

    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF)

    trns = b"" if key is None else chunk(b"tRNS", struct.pack(">HHH", key >> 16, (key >> 8) & 255, key & 255))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + trns
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def flat(w, h, rgb, border=None):
    if border is None:
        return png(w, h, lambda x, y: rgb)
    return png(w, h, lambda x, y: border if x in (0, w - 1) or y in (0, h - 1) else rgb)


# ---------------------------------------------------------------- logo, cg, sound

def make_logo():
    return pack([flat(120, 60, 0x3366CC), flat(40, 20, 0xCC3333), flat(100, 50, 0x33AA55), flat(150, 80, 0x886633)])


def make_cg():
    return pack([flat(160, 150, 0x223344, 0x8899AA)])


def midi():
    track = (b"\x00\xC0\x00" b"\x00\x90\x3C\x40" b"\x60\x80\x3C\x40" b"\x00\xFF\x2F\x00")
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def make_sound():
    return pack([midi()] * 9)


# ---------------------------------------------------------------- items and tables

# Materials and gems share one id space 0..91 (materialInfo and itemNames, by id).
GEM_FIRST, GEM_NAMES = 12, ["红宝石", "蓝宝石", "绿宝石", "黄宝石"]
# per gem, bytes (GameCanvas.getGemAttribute): 2 = kind (0 fire, 1 ice, 2 thunder: weapons; 3 stat gem:
# armour), 1 = the stat gem's stat (1 attack, 2 defense, 3 crit), 0 = its bonus
GEM_CODES = [0 << 16, 1 << 16, 2 << 16, 3 << 16 | 2 << 8 | 5]
MATERIALS = {0: "碎布", 1: "铁矿", 2: "精铁", 3: "铜矿", 4: "精铜", 5: "兽皮",
             6: "木材", 7: "硬木", 8: "石料", 9: "灵石", 10: "羽毛", 11: "骨片", 91: "强化石"}
# synthesis: id -> required material id (three of it)
FORMULAS = {2: 1, 4: 3, 7: 6}
MATERIAL_COUNT = 92


def material_names():
    names = []
    for i in range(MATERIAL_COUNT):
        if GEM_FIRST <= i < GEM_FIRST + len(GEM_NAMES):
            names.append(GEM_NAMES[i - GEM_FIRST])
        else:
            names.append(MATERIALS.get(i, "材料%d" % i))
    return names


def material_info():
    # f0 = value << 24 | nameIndex << 16 | (required + 1) << 8 (value = tier << 5 | icon); f1 cost; f2 sell price
    out = ""
    for i in range(MATERIAL_COUNT):
        tier = 2 if i == 91 else (1 if i in FORMULAS or GEM_FIRST <= i < GEM_FIRST + 4 else 0)
        value = tier << 5 | (i % 32)
        req = FORMULAS[i] + 1 if i in FORMULAS else 0
        f0 = value << 24 | i << 16 | req << 8
        if f0 >= 1 << 31:
            f0 -= 1 << 32
        out += "%d,%d,%d,;" % (f0, 20 + 10 * (i % 5), 5 + i % 7)
    return out


# name, f1, value, category, armour (0 weapon, 1 armour), level, forge cost, sell price,
# f8 crit (weapon) / resistance, f9 defense (armour), f10 attack (weapon) / life, slot0..2
EQUIPS = [
    ["木剑", 0, 0 << 5 | 0, 0, 0, 1, 20, 10, "", "", "1-2", "", "", ""],
    ["铁剑", 0, 1 << 5 | 1, 0, 0, 5, 80, 40, "1", "", "3-5", GEM_FIRST << 4 | 1, "", ""],
    ["布衣", 0, 0 << 5 | 2, 1, 1, 1, 20, 10, "1", "1-2", "5-10", "", "", ""],
    ["皮甲", 0, 1 << 5 | 3, 1, 1, 5, 80, 40, "2-3", "3-4", "10-20", (GEM_FIRST + 1) << 4 | 1, (GEM_FIRST + 2) << 4 | 1, ""],
    ["护身符", 0, 2 << 5 | 4, 2, 1, 8, 150, 75, "5", "", "20-30", (GEM_FIRST + 3) << 4 | 2, "", ""],
]


def equip_info():
    return "".join(",".join(str(f) for f in e) + ",;" for e in EQUIPS)


def extra_info():
    out = ""
    for k, code in enumerate(GEM_CODES):
        out += "%d;" % ((GEM_FIRST << 24 | code) if k == 0 else code)
    return out


def make_equipinfo():
    body = b""
    for s in (material_info(), equip_info(), ";".join(material_names()) + ";", extra_info()):
        b = s.encode("utf-8")
        body += i32(len(b)) + b
    return pack([body])


GOODS = [["回血丹", "回复生命。", 10, 5],          # supplies 0 HP, 1 MP, 2 both (PlayerSprite.useItem)
         ["回气丹", "回复法力。", 15, 7],
         ["灵丹", "回复生命和法力。", 40, 20],
         ["强化石", "强化装备的材料。", 100, 50]]   # the shop's last row buys material 91


HELP = ("【操作】\n方向键：移动。\n5键：攻击；靠近人物时对话，靠近宝箱时打开，站在存档点上存档。\n"
        "*键：服用回血丹。\n#键：服用回气丹。\n1、3键：选择技能。\n7键：施放技能。\n9键：防御。\n"
        "0键：查看状态。\n右软键：打开菜单。\n"
        "【菜单】\n属性：分配属性点。\n物品：使用、装备或丢弃物品。\n技能：查看技能。\n任务：查看或放弃任务。\n"
        "系统：读取存档、声音设置、帮助、回主菜单。\n"
        "【其他】\n击败怪物可获得金钱与物品。村里的人可以买卖物品、铸造装备、传授技能和镶嵌宝石。")
ABOUT = "示例角色扮演游戏。\n版本1.0\n画面为占位图。"
STORY = ("很久以前，妖魔横行于世。一位少年离开了村庄，踏上了除妖的旅途。"
         "他的故事，就从这里开始……")


def make_string():
    t = [None] * 17
    t[0] = table([[HELP]])
    t[1] = table([[ABOUT]])
    t[2] = table([["0"]])
    t[3] = table([[0, 0, 0]])
    t[4] = table([["新手村", "0"], ["后山", "1"]])
    t[5] = table([[STORY]])
    t[6] = table([["除妖", "村长请你消灭一只附近的怪物。"], ["寻物", "帮村长找回丢失的东西。"]])
    t[7] = table([["", "村里最近不太平。", "小心山里的怪物。"]])
    t[8] = table([["0"]])
    t[9] = table([[g[0] for g in GOODS], [g[1] for g in GOODS], [g[2] for g in GOODS], [g[3] for g in GOODS]])
    t[10] = table([["0"]])
    t[11] = table([["寻药", "村民需要两颗回血丹。"]])
    t[12] = table([[1, 5, 5], [2, 10, 5]])
    t[13] = table([[600, 800, 900, 950, 990]] * 8)
    t[14] = table([[0, 1], [1, 2]])
    t[15] = table([["99", "神器"]])
    t[16] = table([["1", "山妖"]])
    return pack(t)


CHAINS = {8: "旋风斩", 17: "护体真气", 26: "疾风步"}      # ids base..base+4 are levels of one skill
SKILL_TABS = [(0, 8, "剑"), (13, 17, "气"), (22, 26, "身")]


def skills():
    """35 rows: name, hint, {tab, baseSkill, maxCount, gold, need attr0..2, MP cost} (PlayerSprite)."""
    out = []
    for i in range(35):
        tab, base = -1, -1
        for t, (first, chain, word) in enumerate(SKILL_TABS):
            if first <= i < chain + 5 or (t == 0 and i < first):
                tab = t
        chain = [c for c in CHAINS if c <= i < c + 5]
        if chain:
            c = chain[0]
            name = "%s%d级" % (CHAINS[c], i - c + 1)
            base = i - 1 if i > c else -1
        elif tab >= 0:
            name = "%s法%d" % (SKILL_TABS[tab][2], i + 1)
        else:
            name = "秘技%d" % (i - 30)
        hint = "提升战斗能力的技能。" if tab >= 0 else "尚未开放。"
        out.append((name, hint, [tab, base, 1, 50 + 10 * i, i % 3, (i + 1) % 3, (i + 2) % 3, 5]))
    return out


def make_skill():
    sk = skills()
    t = [table([[n for n, h, r in sk], [h for n, h, r in sk]]), table([r for n, h, r in sk])]
    t += [table([["0"]])] * 7
    t.append(table([["提示：靠近人物按5键可以对话。", "提示：打开宝箱可获得物品。", "提示：在铁匠处可以铸造装备。"]]))
    return pack(t)


ENEMY_ROW = [30, 10, 5, 2, 1, 1, 10, 2, 1, 1, 6, 0, 0, 24]


def make_enemy():
    return pack([table([ENEMY_ROW])] * 14)


# ---------------------------------------------------------------- sprites

CHARACTER = (16, 24)
SPRITE_SIZE = {0: CHARACTER, 1: CHARACTER, 2: CHARACTER, 7: CHARACTER, 75: CHARACTER,
               11: CHARACTER, 12: CHARACTER, 13: CHARACTER, 14: CHARACTER, 16: CHARACTER, 17: CHARACTER,
               26: (12, 12), 35: (12, 12), 48: (12, 12), 70: (12, 12), 74: (8, 8), 76: (12, 12), 77: (12, 12)}
SETS_ONLY = {0, 1, 2, 7, 75, 11, 12, 13, 14, 16, 17, 34, 35, 48, 64, 70, 76, 77}
REGIONS, ACTIONS, FRAMES, LONG_FRAMES = 96, 80, 2, 6   # the UI draws regions up to 82
# attack actions (MovingSprite.setAnimation): the player's blows 2..7, the enemies' swing 2 and charge 3;
# overlapsWith lands them on frame 0..2 (player) or 3 (enemies), so they get 4 frames and an attack box
ENEMY_ATTACKS = set(range(15, 21))
ATTACKS = {0: set(range(10, 25)) | {28, 29, 30}, 1: ENEMY_ATTACKS, 2: ENEMY_ATTACKS, 7: ENEMY_ATTACKS,
           75: ENEMY_ATTACKS}
ATTACK_FRAMES = 4


def sprite_colour(i):
    # distinct flat colour per id (kinds: player blue, enemy red, NPCs green, chest gold)
    fixed = {0: 0x2060FF, 1: 0xE02020, 11: 0x20B040, 12: 0x40C0A0, 13: 0x80C020, 14: 0x20A0C0, 16: 0xA0E060,
             17: 0x60A030, 30: 0xE0B020, 26: 0xFFFFFF, 74: 0xFFFF00}
    if i in fixed:
        return fixed[i]
    h = (i * 37) % 360
    r, g, b = [int(255 * max(0, min(1, abs(((h / 60.0 + k) % 6) - 3) - 1))) for k in (0, 4, 2)]
    return r << 16 | g << 8 | b


# UI sheets (panels, frames, icons, digits) are hollow outlines, so the text drawn under them stays readable
HOLLOW = (18, 19, 20, 21, 22, 29, 46, 47)


# digit glyphs 0-9 and '/', 5x7, one row of bits a line; the digit sheets draw them right of their box
GLYPHS = ["01110 10001 10011 10101 11001 10001 01110", "00100 01100 00100 00100 00100 00100 01110",
          "01110 10001 00001 00110 01000 10000 11111", "11110 00001 00001 01110 00001 00001 11110",
          "00010 00110 01010 10010 11111 00010 00010", "11111 10000 11110 00001 00001 10001 01110",
          "00110 01000 10000 11110 10001 10001 01110", "11111 00001 00010 00100 01000 01000 01000",
          "01110 10001 10001 01110 10001 10001 01110", "01110 10001 10001 01111 00001 00010 01100",
          "00001 00010 00010 00100 01000 01000 10000"]
# first region of the digits each digit sheet is drawn with (HUD 9..18 and '/' 19; damage numbers)
DIGIT_REGIONS = {19: (9,), 29: (19, 40, 62)}


def glyph_pixel(x, y):
    k, gx = x // 6, x % 6
    return 0xFFFFFF if k < len(GLYPHS) and gx < 5 and y < 7 and GLYPHS[k].split()[y][gx] == "1" else 0xFF00FF


def sprite_png(i):
    w, h = SPRITE_SIZE.get(i, (16, 16))
    if i in HOLLOW:
        box = lambda x, y: sprite_colour(i) if x in (0, w - 1) or y in (0, h - 1) else 0xFF00FF
        if i in DIGIT_REGIONS:
            return png(w + 6 * len(GLYPHS), h, lambda x, y: box(x, y) if x < w else glyph_pixel(x - w, y), 0xFF00FF)
        return png(w, h, box, 0xFF00FF)
    return flat(w, h, sprite_colour(i), 0x000000)


def region(i, r):
    w, h = SPRITE_SIZE.get(i, (16, 16))
    for first in DIGIT_REGIONS.get(i, ()):
        if first <= r <= first + 10:
            return i16(w + 6 * (r - first)) + i16(0) + u8(6) + u8(7)
    return i16(0) + i16(0) + u8(w) + u8(h)


def spt_entry(i):
    w, h = SPRITE_SIZE.get(i, (16, 16))
    flags = 0x04 if i in SETS_ONLY else 0x00
    out = u8(flags) + u8(0) + i16(REGIONS)
    out += b"".join(region(i, r) for r in range(REGIONS))
    out += i8(1)
    out += i16(-(w // 2)) + i16(-h) + i16(w // 2) + i16(0)
    out += u8(ACTIONS)
    for a in range(ACTIONS):
        frames = LONG_FRAMES if a in (3, 5) else FRAMES     # set 77 draws action 5 frames 0..5
        alt = (-14, -18, 14, 4)                             # spells and effects hit on every action
        if a in ATTACKS.get(i, ()):
            frames = ATTACK_FRAMES
            if i != 0:
                alt = (-34, -18, 34, 4)                     # enemies swing from about 30 px (Hero's approach)
        elif i in ATTACKS:
            alt = (0, 0, 0, 0)                              # a character hits only with its attacks
        part = u8(1) + i16(0) + i16(-(w // 2)) + i16(-h)
        if i == 77 and a == 5:                              # the menu's arrows, left and right of the label
            part = u8(2) + i16(0) + i16(-48) + i16(-h // 2) + i16(0) + i16(36) + i16(-h // 2)
        out += (i16(-6) + i16(-12) + i16(6) + i16(0) + b"".join(i16(v) for v in alt) + u8(frames) + part * frames)
    return out


def make_spt():
    return pack([spt_entry(i) for i in range(80)])


def make_spt0():
    return pack([spt_entry(24), spt_entry(25)])


def make_spt1():
    return pack([spt_entry(57), spt_entry(58), spt_entry(59), spt_entry(66), spt_entry(72)])


def make_sptpng():
    files = {"sptpngX0.bin": pack([sprite_png(i) for i in range(0, 4)]),
             "sptpngX1.bin": pack([sprite_png(i) for i in range(4, 10)])}
    for f in range(1, 8):
        files["sptpng%d.bin" % f] = pack([sprite_png(f * 10 + k) for k in range(10)])
    return files


# ---------------------------------------------------------------- maps

GRASS, STONE, SAND = 0, 1, 2


def make_tilepng():
    cols = {0: 0x4C9A3C, 1: 0x707070, 2: 0xC8B070}
    sheet = png(48, 16, lambda x, y: (0x505050 if (x % 16 in (0, 15) or y in (0, 15)) and x // 16 == STONE
                                       else cols[x // 16]))
    return pack([sheet])


def map_entry(tile_png, cols, rows, path_row, attrs):
    """Walled map of 16 px tiles; row path_row is sand. Collision cells are the tiles."""
    out = u8(0) + i8(tile_png) + i16(cols) + i16(rows) + u8(16) + u8(16)
    tiles = []
    for y in range(rows):
        for x in range(cols):
            wall = x in (0, cols - 1) or y in (0, rows - 1)
            tiles.append(STONE if wall else (SAND if y == path_row else GRASS))
    out += bytes(tiles)
    out += u8(1) + bytes((cols * rows + 3) // 4) if attrs else u8(0)   # attributes all 0, or absent
    out += u8(0)                                            # no cell data
    out += u8(16) + u8(16)                                  # collision cell size
    for y in range(rows):
        if y in (0, rows - 1):
            out += u8(1) + bytes([1] * cols)                # raw row, all solid
        else:
            out += u8(2) + u8(3) + i8(1) + i8(1) + i8(0) + i8(cols - 2) + i8(1) + i8(1)   # RLE wall/floor/wall
    return out


MAP0 = (22, 20)   # 352 x 320 px
MAP1 = (16, 14)   # 256 x 224 px


def make_mapb():
    return pack([map_entry(0, MAP0[0], MAP0[1], 10, True), map_entry(0, MAP1[0], MAP1[1], 7, False)])


# ---------------------------------------------------------------- scenes

def script_exit(l, t, r, b, level, cx, cy, facing):
    rec = bytearray(28)
    rec[0] = 0
    struct.pack_into(">HHHH", rec, 14, l, t, r, b)
    rec[22], rec[23], rec[24], rec[25], rec[26], rec[27] = level, cx, cy, facing, 0, 0
    return i8(len(rec) - 22) + bytes(rec)


def slot(kind, x, y, action=0, direction=0, extra=b""):
    rec = u8(kind) + u16(x) + u16(y) + u8(action) + i8(direction) + extra
    return i8(len(rec) - 7) + rec


def player_slot(x, y):
    return slot(0, x, y, extra=bytes(8))


def enemy_slot(x, y, level=1, ai=2, reach=40):
    return slot(1, x, y, extra=u8(level) + u8(ai) + u8(reach) + bytes(5) + u8(0))


def npc_slot(kind, x, y):
    return slot(kind, x, y, extra=u8(0) + u8(0) + u8(0) + u8(0))      # no patrol path


def chest_slot(x, y, items):
    return slot(30, x, y, extra=bytes(items))


def scene(map_id, map_px, kinds, scripts, slots, initial, occupants):
    cell_w, cell_h = map_px                                  # one spawn cell holds the whole map
    out = i16(cell_w) + i16(cell_h) + u8(1) + u8(0) + i8(map_id)
    out += u8(len(kinds)) + b"".join(i8(k) + u8(n) for k, n in kinds)
    out += i8(len(scripts)) + b"".join(scripts)
    out += u8(len(slots)) + b"".join(slots)
    out += i8(len(scripts)) + bytes(range(len(scripts)))    # cellScripts[0]: every script
    out += i8(len(initial)) + bytes(initial)
    out += u8(len(occupants)) + bytes(occupants)            # cellOccupants[0]
    return out


NPC_KINDS = [11, 12, 13, 14, 16]   # elder (quest), smith (forge, synthesis), merchant, trainer, jeweller


def level0():
    kinds = [(1, 1), (30, 1), (26, 1)] + [(k, 1) for k in NPC_KINDS] + [(17, 1)]
    scripts = [script_exit(320, 144, 335, 191, 1, 3, 7, 0)]  # right edge -> level 1, on its path row
    slots = [player_slot(64, 168),                           # 0
             enemy_slot(256, 96),                            # 1
             chest_slot(200, 248, [1, 6, 0, 0])]             # 2
    slots += [npc_slot(k, 48 + 48 * n, 56) for n, k in enumerate(NPC_KINDS)]   # 3..7
    slots.append(slot(26, 120, 216, action=27))              # 8: save point (Monster state 21)
    slots.append(npc_slot(17, 48, 256))                      # 9: villager (side quest)
    return scene(0, (MAP0[0] * 16, MAP0[1] * 16), kinds, scripts, slots, [0, 3, 4, 5, 6, 7, 8, 9], [1, 2])


def level1():
    kinds = [(1, 1)]
    scripts = [script_exit(16, 96, 31, 143, 0, 18, 10, 3)]   # left edge -> level 0, facing left
    slots = [player_slot(64, 120), enemy_slot(180, 80, level=2)]
    return scene(1, (MAP1[0] * 16, MAP1[1] * 16), kinds, scripts, slots, [0], [1])


def make_scene():
    l1 = level1()
    return pack([level0(), l1] + [l1] * 59)


# ---------------------------------------------------------------- tasks

END = u8(116)
STOP = u8(15)      # an opcode that reads nothing and ends a child list


def op6(text, title, did=0):
    return u8(6) + i16(did) + butf(text) + butf(title)


def op26(labels, text, title, did=0):
    return u8(26) + i16(labels) + i16(did) + butf(text) + butf(title)


def cond(name, cmp, target, arg, children):
    return u8(16) + butf(name) + i8(cmp) + i16(target) + i16(arg) + b"".join(children) + STOP


def op5(kind, params, text, title):
    return u8(5) + i8(kind) + b"".join(i16(p) for p in params) + butf(text) + butf(title)


def block(lines, repeatable=1):
    return i16(len(lines)) + u8(repeatable) + b"".join(lines) + END


def task(owner, blocks):
    return u8(0) + i8(owner) + i8(len(blocks)) + b"".join(blocks)


def op11(n, slot, text):
    return u8(11) + i8(n) + i16(slot) + butf(text)


def op12(n, slot):
    return u8(12) + i8(n) + i16(slot) + i16(0) + i16(0) + i16(0)


def level0_tasks():
    # the opening scene, run by the player (slot 0) while GameScene's autoStart scene 0 runs: block 0
    # plays once, moves on to block 1 and ends the scene; block 1 (a later visit) only ends it
    opening = task(0, [block([op6("你醒了？最近村子附近出现了怪物。", "村长"), op6("先四处看看吧，有事来找我。", "村长"),
                              u8(25) + i8(1), op12(2, 0)], 0),
                       block([op12(2, 0)])])
    elder = task(3, [block([
        cond("完成任务", 4, 1, 0, [op6("谢谢你除掉了怪物！", "村长")]),
        op6("最近山里的怪物常来村子捣乱。", "村长"),
        op26(0, "你能帮我消灭一只怪物吗？", "村长"),
        cond("接受任务", 4, 1, 0, [op5(3, [0, 1, 1, 0, 0, 0, 0, 0], "消灭一只山妖。", "除妖"),
                                   op11(2, 0, "第一章 村庄")]),   # the mission review of the quest just taken
    ])])
    smith = task(4, [block([op26(1, "要铸造装备还是合成材料？", "铁匠")])])
    merchant = task(5, [block([op26(2, "欢迎光临，随便看看。", "商人")])])
    trainer = task(6, [block([op26(4, "想学些技能吗？", "师傅")])])
    jeweller = task(7, [block([op26(5, "要在装备上镶嵌宝石吗？", "工匠")])])
    # a side quest (text index 29 = string table 11 row 0): bring two HP potions (goods are type 3)
    villager = task(9, [block([
        cond("完成任务", 4, 1, 29, [op6("谢谢你的回血丹！", "村民")]),
        op26(0, "能帮我找两颗回血丹吗？", "村民"),
        cond("接受任务", 4, 1, 0, [op5(0, [3, 0, 2, 29, 0, 0, 0, 0], "找来两颗回血丹。", "寻药")]),
    ])])
    tasks = [opening, elder, smith, merchant, trainer, jeweller, villager]
    return u8(0) + i8(len(tasks)) + b"".join(tasks)


def make_task():
    none = u8(0) + i8(0)
    return pack([level0_tasks()] + [none] * 60)


# ---------------------------------------------------------------- all files

def build():
    files = {
        "logo.bin": make_logo(), "cg.bin": make_cg(), "string.bin": make_string(), "skill.bin": make_skill(),
        "enemy.bin": make_enemy(), "equipInfo.bin": make_equipinfo(), "sound.bin": make_sound(),
        "scene.bin": make_scene(), "task.bin": make_task(), "mapb.bin": make_mapb(), "tilepngb.bin": make_tilepng(),
        "spt.bin": make_spt(), "spt0.bin": make_spt0(), "spt1.bin": make_spt1(),
    }
    files.update(make_sptpng())
    return files


# ---------------------------------------------------------------- check: re-parse in the callers' field order

class Stream(object):
    """InputStream/DataInputStream over one entry; EOF is an error except for read()."""

    def __init__(self, data):
        self.d, self.p = data, 0

    def take(self, n):
        assert self.p + n <= len(self.d), "read past end"
        b = self.d[self.p:self.p + n]
        self.p += n
        return b

    def read(self):
        if self.p >= len(self.d):
            return -1
        self.p += 1
        return self.d[self.p - 1]

    def byte(self):
        return struct.unpack(">b", self.take(1))[0]

    def short(self):
        return struct.unpack(">h", self.take(2))[0]

    def int(self):
        return struct.unpack(">i", self.take(4))[0]

    def utf(self):
        return self.take(struct.unpack(">H", self.take(2))[0]).decode("utf-8")

    def butf(self):
        return self.take(self.byte()).decode("utf-8")


def read_pack(path):
    with open(path, "rb") as f:
        d = f.read()
    n = struct.unpack(">H", d[:2])[0]
    out = []
    for k in range(n):
        off, ln = struct.unpack(">ii", d[2 + 8 * k:10 + 8 * k])
        assert ln >= 0 and off + ln <= len(d), (path, k)
        out.append(d[off:off + ln] if ln else None)
    return out


def read_table(data):
    s = Stream(data)
    rows = [[s.utf() for _ in range(s.short())] for _ in range(s.short())]
    assert s.p == len(data), "table has trailing bytes"
    return rows


def int_table(rows):
    return [[int(c) if c != "" else 0 for c in r] for r in rows]


def png_size(data):
    assert data[:8] == b"\x89PNG\r\n\x1a\n", "not a PNG"
    p, size, idat = 8, None, b""
    while p < len(data):
        ln = struct.unpack(">I", data[p:p + 4])[0]
        tag, body = data[p + 4:p + 8], data[p + 8:p + 8 + ln]
        assert struct.unpack(">I", data[p + 8 + ln:p + 12 + ln])[0] == zlib.crc32(tag + body) & 0xFFFFFFFF
        if tag == b"IHDR":
            size = struct.unpack(">II", body[:8])
        elif tag == b"IDAT":
            idat += body
        p += 12 + ln
    w, h = size
    assert len(zlib.decompress(idat)) == h * (1 + 3 * w)
    return size


def segment(index, text, delim):
    """GameCanvas getSegment/getToken: the index-th segment closed by delim, else None."""
    start, end = 0, text.find(delim, 0)
    for _ in range(index):
        start = text.find(delim, start) + 1
        end = text.find(delim, start)
    if start == end or end == -1:
        return None
    return text[start:end]


def check_tables(res):
    s = [read_table(e) for e in read_pack(os.path.join(res, "string.bin"))]
    assert len(s) == 17
    assert s[0][0][0] and s[1][0][0] and s[5][0][0]
    for i in range(len(s[4])):
        for c in s[4][i][1:]:
            if c == "":
                break
            int(c)
    for r in s[6] + s[11]:
        assert len(r) >= 2
    assert len(s[7][0]) >= 3
    t9 = s[9]
    assert len(t9) >= 4 and all(len(r) == len(t9[0]) for r in t9)
    [int(c) for c in t9[2] + t9[3]]
    assert len(t9[0]) >= 3                      # chests give goods 0 and 2
    int_table(s[10])
    for r in int_table(s[12]):
        assert len(r) >= 3 and r[2] > 0
    st = int_table(s[13])
    assert len(st) == 8 and all(len(r) >= 5 and r == sorted(r) for r in st)
    lr = int_table(s[14])
    assert len(lr) >= 2 and len(lr[1]) >= len(lr[0])
    for r in s[15]:
        int(r[0])
        assert len(r) >= 2
    for r in s[16]:
        int(r[0])
    int_table(s[2]), int_table(s[3]), int_table(s[8])
    sk = [read_table(e) for e in read_pack(os.path.join(res, "skill.bin"))]
    assert len(sk) == 10 and len(sk[9][0]) >= 1
    assert len(sk[0]) >= 2 and len(sk[0][0]) == 35 and len(sk[0][1]) == 35
    rows = int_table(sk[1])
    assert len(rows) == 35 and all(len(r) >= 8 and -1 <= r[0] <= 2 and -1 <= r[1] < 35 for r in rows)
    en = [int_table(read_table(e)) for e in read_pack(os.path.join(res, "enemy.bin"))]
    assert len(en) == 14 and all(len(r[0]) >= 14 for r in en)
    return s, en


def check_equip(res, s):
    e = read_pack(os.path.join(res, "equipInfo.bin"))
    st = Stream(e[0])
    mat, eq, names, extra = [st.take(st.int()).decode("utf-8") for _ in range(4)]
    equip_count, mat_count = eq.count(";"), mat.count(";")
    assert mat_count == MATERIAL_COUNT and names.count(";") >= MATERIAL_COUNT
    formulas = [k for k in range(mat_count) if (int(segment(0, segment(k, mat, ";"), ",")) >> 8) & 255]
    assert formulas, "findFirstFormula would loop forever"
    for k in range(mat_count):
        ent = segment(k, mat, ";")
        v = int(segment(0, ent, ","))
        assert segment((v >> 16) & 255, names, ";") is not None
        req = (v >> 8) & 255
        if req:
            segment(0, segment(req - 1, mat, ";"), ",")
        int(segment(1, ent, ",")), int(segment(2, ent, ","))
    first = int(segment(0, extra, ";")) >> 24
    last = first + extra.count(";") - 1
    for k in range(first, last + 1):
        int(segment(k - first, extra, ";"))
        assert segment(k, names, ";") is not None
    for k in range(equip_count):
        ent = segment(k, eq, ";")
        assert segment(0, ent, ",")
        for f in (2, 3, 4, 5, 6, 7):
            int(segment(f, ent, ","))
        for f in (8, 9, 10):
            r = segment(f, ent, ",")
            if r is not None:
                [int(x) for x in r.split("-")]
        for f in (11, 12, 13):
            r = segment(f, ent, ",")
            if r is not None:
                assert first <= int(r) >> 4 <= last and segment(int(r) >> 4, names, ";")
    # drops and chests: material ids base..base+4 and 91
    return first, last


def check_maps(res):
    maps = {}
    sheets = read_pack(os.path.join(res, "tilepngb.bin"))
    for mid, e in enumerate(read_pack(os.path.join(res, "mapb.bin"))):
        if e is None:
            continue
        s = Stream(e)
        assert s.byte() == 0
        png_id = s.byte()
        cols, rows, tw, th = s.short(), s.short(), s.byte(), s.byte()
        tiles = s.take(cols * rows)
        if s.byte() != 0:
            s.take(cols * rows // 4 + (1 if cols * rows % 4 else 0))
        if s.byte() != 0:
            for _ in range(cols * rows):
                n = s.byte()
                if n > 0:
                    s.take(n)
        sw, sh = png_size(sheets[png_id])
        for t in tiles:
            assert t == 255 or t < (sw // tw) * (sh // th)
        cw, ch = s.byte(), s.byte()
        grid = []
        for _ in range(th * rows // ch):
            flag = s.byte()
            if flag == 0:
                grid.append(None)
            elif flag == 1:
                grid.append(list(s.take(tw * cols // cw)))
            else:
                row = [0] * (tw * cols // cw)
                pos = 0
                for _ in range(s.byte() & 255):
                    v, run = s.byte(), s.byte()
                    for _ in range(run):
                        row[pos] = v
                        pos += 1
                grid.append(row)
        assert s.p == len(e)
        maps[mid] = (cols * tw, rows * th, cw, ch, grid)
    return maps


def solid(m, x, y):
    w, h, cw, ch, grid = m
    if x < 0 or y < 0 or x >= w or y >= h:
        return True
    row = grid[y // ch]
    return row is not None and row[x // cw] != 0


def check_scenes(res, maps):
    scenes = {}
    for lv, e in enumerate(read_pack(os.path.join(res, "scene.bin"))):
        s = Stream(e)
        cw, ch = s.short(), s.short()
        fmt = s.read()
        assert fmt == 1
        s.byte()
        mid = s.byte()
        w, h = maps[mid][0], maps[mid][1]
        kinds = []
        for _ in range(s.read()):
            kinds.append((s.byte(), s.byte() & 255))
        scripts = [s.take(s.byte() + 22) for _ in range(s.byte())]
        slots = [s.take(s.byte() + 7) for _ in range(s.read())]
        cells = h // ch * (w // cw)
        cell_scripts = []
        for _ in range(cells):
            n = s.byte()
            cell_scripts.append(list(s.take(n)) if n > 0 else [])
        initial = list(s.take(s.byte()))
        occ = []
        for _ in range(cells):
            n = s.read()
            occ.append(list(s.take(n)) if n > 0 else [])
        assert s.p == len(e), "scene %d trailing bytes" % lv
        assert 0 in initial
        kind_ids = [k for k, _ in kinds]
        for sl in initial + sum(occ, []):
            rec = slots[sl]
            k = rec[0]
            assert k == 0 or k in kind_ids, "slot kind %d has no pool" % k
            x, y = struct.unpack(">HH", rec[1:5])
            assert not solid(maps[mid], x, y), "slot %d of level %d stands in a wall" % (sl, lv)
            if k in (1, 2, 7, 19, 75):
                assert len(rec) >= 15
            if k in (11, 12, 13, 14, 16, 17, 18, 20, 21, 22, 27, 72):
                assert len(rec) >= 11
            if k == 30:
                assert len(rec) >= 11 and rec[7] != 0
        for ids in cell_scripts:
            for sid in ids:
                sc = scripts[sid]
                l, t, r, b = struct.unpack(">HHHH", sc[14:22])
                assert l < r and t < b
                if sc[0] == 0:
                    assert len(sc) >= 28
                    target = sc[22]
                    tm = maps[Stream(read_pack(os.path.join(res, "scene.bin"))[target]).d[6]]
                    tx, ty = sc[23] * tm[2], sc[24] * tm[3]
                    assert not solid(tm, tx, ty), "exit lands in a wall"
        scenes[lv] = (kinds, slots, initial, occ)
    assert len(scenes) == 61
    return scenes


ARGS = {0: "hhh", 1: "hhbb", 2: "bh", 3: "bhh", 4: "", 5: "bhhhhhhhhUU", 6: "hUU", 7: "hb", 8: "bhhhbbh",
        10: "bhhhh", 11: "bhU", 12: "bhhhh", 13: "hhhhhh", 18: "b", 20: "", 21: "b", 22: "hhhh", 23: "b",
        24: "h", 25: "b", 26: "hhUU"}
INT_ARGS = {0: 3, 1: 4, 2: 2, 3: 3, 5: 9, 6: 1, 7: 2, 8: 7, 10: 5, 11: 2, 12: 5, 13: 6, 18: 1, 21: 1, 22: 4,
            23: 1, 24: 1, 25: 1, 26: 2}


def read_line(s, op):
    """ScriptReader.readEntry; returns (op, args) or None for an opcode that reads nothing."""
    if op == 14:
        raise AssertionError("opcode 14 needs ScriptBlock; not used")
    if op == 16:
        args = [s.butf(), s.byte(), s.short(), s.short()]
        kids = []
        while True:
            k = read_line(s, s.byte())
            if k is None:
                break
            kids.append(k)
        return (16, args, kids)
    if op not in ARGS:
        return None
    args = []
    for f in ARGS[op]:
        args.append(s.byte() if f == "b" else s.short() if f == "h" else s.butf())
    for a in args[:INT_ARGS.get(op, 0)]:
        int(a)
    return (op, args, [])


def check_tasks(res, scenes):
    for lv, e in enumerate(read_pack(os.path.join(res, "task.bin"))):
        s = Stream(e)
        s.byte()
        for _ in range(s.byte()):
            s.byte()
            owner = s.byte()
            kinds, slots, initial, occ = scenes[lv]
            assert owner in initial and slots[owner][0] in (0, 11, 12, 13, 14, 16, 17, 18, 20, 21, 22, 27, 72)
            for _ in range(s.byte()):
                count = s.short()
                s.byte()
                for _ in range(count):
                    op = s.byte()
                    assert op != 116
                    line = read_line(s, op)
                    assert line is not None
                    if line[0] == 11:
                        assert not (lv == 0 and line[1][0] == 1), "opcode 11 n=1 on level 0 jumps to level 1"
                assert s.byte() == 116
        assert s.p == len(e), "task %d trailing bytes" % lv


def check_sprites(res):
    packs = {n: read_pack(os.path.join(res, n)) for n in ("spt.bin", "spt0.bin", "spt1.bin")}

    def entry(i):
        if i in (24, 25):
            return packs["spt0.bin"][i - 24]
        if i in (57, 58, 59):
            return packs["spt1.bin"][i - 57]
        if i == 66:
            return packs["spt1.bin"][3]
        if i == 72:
            return packs["spt1.bin"][4]
        return packs["spt.bin"][i]

    def image(i):
        if i < 4:
            return read_pack(os.path.join(res, "sptpngX0.bin"))[i]
        if i < 10:
            return read_pack(os.path.join(res, "sptpngX1.bin"))[i - 4]
        return read_pack(os.path.join(res, "sptpng%d.bin" % (i // 10)))[i % 10]

    static_ids = (18, 19, 20, 21, 22, 26, 29, 30, 46, 47, 74)
    set_ids = (0, 1, 11, 12, 13, 14, 16, 26, 30, 34, 35, 48, 64, 70, 74, 76, 77)
    for i in range(80):
        s = Stream(entry(i))
        flags = s.byte()
        s.byte()
        regions = [struct.unpack(">hhBB", s.take(6)) for _ in range(s.short())]
        images = s.byte()
        assert images >= 1
        if images > 1:
            s.short(), s.short()
        w, h = png_size(image(i))
        for x, y, rw, rh in regions:
            assert x + rw <= w and y + rh <= h
        if i in static_ids:
            assert (flags & 4) == 0 and len(regions) >= 83
        s.short(), s.short(), s.short(), s.short()
        actions = []
        for _ in range(s.byte() & 255):
            for _ in range(8):
                s.short()
            frames = s.byte() & 255
            assert frames >= 1
            for _ in range(frames):
                for _ in range(s.byte() & 255):
                    assert s.short() & 0xFFF < len(regions)
                    s.short(), s.short()
            actions.append(frames)
        assert s.p == len(s.d), "sprite %d trailing bytes" % i
        if i in set_ids:
            assert len(actions) >= 70
        if i == 77:
            assert actions[3] >= 6 and actions[5] >= 6
    assert len(read_pack(os.path.join(res, "spt.bin"))) == 80


def check(res):
    for n, k in (("logo.bin", 4), ("cg.bin", 1)):
        ents = read_pack(os.path.join(res, n))
        assert len(ents) == k
        for e in ents:
            w, h = png_size(e)
            assert w <= 176 and h <= 220
    snd = read_pack(os.path.join(res, "sound.bin"))
    assert len(snd) == 9 and all(e[:4] == b"MThd" for e in snd)
    s, en = check_tables(res)
    first, last = check_equip(res, s)
    for row in en:
        for base in row[0][9:13]:
            if base:
                assert base + 4 < MATERIAL_COUNT
    maps = check_maps(res)
    scenes = check_scenes(res, maps)
    for kinds, slots, initial, occ in scenes.values():
        for sl in initial + sum(occ, []):
            if slots[sl][0] == 30:
                assert all(b == 0 or b + 4 < MATERIAL_COUNT for b in slots[sl][7:11])
    check_tasks(res, scenes)
    check_sprites(res)
    assert not os.path.exists(os.path.join(res, "..", "_bb"))
    print("check: all files re-parsed in the callers' order")


def main():
    files = build()
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    check(OUT)
    total = sum(len(d) for d in files.values())
    print("wrote %d files, %d bytes, to %s" % (len(files), total, OUT))


if __name__ == "__main__":
    main()
