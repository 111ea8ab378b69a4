#!/usr/bin/env python3
"""Writes the game's data, placeholder art and silent music under src/main/resources.

Run by hand from the project's root after a change to the world: python3 tools/make_data.py
It is not part of the game or its build; the files it writes are committed.
Every layout below is the one the game's loaders read (see the class named beside each part).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Big-endian writer in the layouts of java.io.DataInputStream and unnamed.Util."""

    def __init__(self):
        self.b = bytearray()

    def s8(self, v):
        self.b += struct.pack(">b", v)
        return self

    def u8(self, v):
        self.b += struct.pack(">B", v)
        return self

    def s16(self, v):
        self.b += struct.pack(">h", v)
        return self

    def s32(self, v):
        self.b += struct.pack(">i", v)
        return self

    def s64(self, v):
        self.b += struct.pack(">q", v)
        return self

    def str(self, s):
        """Util.readUtf8String: s16 byte length, then UTF-8 bytes."""
        data = s.encode("utf-8")
        self.s16(len(data))
        self.b += data
        return self

    def utf(self, s):
        """DataInput.readUTF (modified UTF-8 equals UTF-8 for the text used here)."""
        data = s.encode("utf-8")
        self.b += struct.pack(">H", len(data)) + data
        return self

    def ustr(self, chars):
        """Util.readString: u16 char count, then UTF-16BE chars (a list of ints or a str)."""
        if isinstance(chars, str):
            chars = [ord(c) for c in chars]
        self.b += struct.pack(">H", len(chars))
        for c in chars:
            self.b += struct.pack(">H", c)
        return self

    def raw(self, data):
        self.b += data
        return self


def png(w, h, rgb, across=False):
    """A PNG of w x h pixels in one colour, or in equal bands, one for each colour of a list
    (labels stacked in one image): from top to bottom, or from left to right when `across`."""
    def chunk(kind, data):
        c = struct.pack(">I", len(data)) + kind + data
        return c + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    bands = rgb if isinstance(rgb, list) else [rgb]
    pixel = lambda c: bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
    if across:
        rows = (b"\0" + b"".join(pixel(bands[x * len(bands) // w]) for x in range(w))) * h
    else:
        rows = b"".join(b"\0" + pixel(bands[y * len(bands) // h]) * w for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def midi_silent():
    """A format-0 MIDI file with one track that holds only its end."""
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    if isinstance(data, Out):
        data = bytes(data.b)
    with open(full, "wb") as f:
        f.write(data)


# ---- art, sound, UI, text, hero, animations ----
#
# /base.bin stat slots (code = slot number, what GameData.indexOfByte looks up):
#   code  stat     valueType  storage        active
#   0     attack   1 (s16)    0 (hero+enemy) yes
#   1     defence  1 (s16)    0 (hero+enemy) yes
#   4     HP       1 (s16)    0 (hero+enemy) yes
#   6     MP       1 (s16)    1 (hero only)  yes
#   10    crit %   0 (s8)     1 (hero only)  yes
#   11    dodge %  0 (s8)     1 (hero only)  yes
#   2, 3, 5, 7, 8, 9: inactive (no bytes anywhere). roundEnd is 0 for all slots.
# So VALS(K1) (hero level rows, ItemData stats) = attack s16, defence s16, HP s16, MP s16,
# crit s8, dodge s8; VALS(K2) (/enemy/<id>.bin baseStats) = attack s16, defence s16, HP s16;
# VALS(ALL) (/state/game.bin) = same as K1. Exp is not a slot: it is the s32 in the role level
# rows (and what scripts give with H21).
# Hero role id: 1 (/role/index.bin, /role/1.bin, /role/1_1.bin).

HERO_ROLE = 1

# Ids other parts rely on (make_common owns them):
#   animation images (u8): 1-3, 5-22 here; 4 = hero body sheet, 101 = hero slash sheet.
#   animations: 1, 20, 21, 23-28, 224-227, 321, 322, 324, 385-388 (named by the code);
#   40-56 the hero's (/role/1.bin), 60 the status-effect aura (action 15).
#   /state/game.bin: effect 1 灼烧 (Burn) (monsters lose 10% HP a second), effect 2 神力 (Might).
#   Titles with their own hero sheets (/dia/equip_<t>, /dia/effect_<t>): t = 1-5 and 99.

HERO_RGB = 0x3060ff       # the hero
DIGIT_RGB = 0xffd040      # the combo counter's label
PANEL_RGB = 0x304860      # panel backgrounds
FRAME_RGB = 0x88d3e3      # panel borders and cursors
EFFECT_RGB = 0xffffa0     # hero slash, hit sparks, particles
MARK_RGB = 0xff60c0       # arrows and markers
INTRO_RGB = 0x806040      # intro scenery
PORTAL_RGB = 0xa040ff     # portals
# Main-menu labels, items 0-6: new game red, save/load orange, more games yellow, music green,
# help cyan, about blue, exit purple.
MENU_RGBS = [0xe04040, 0xf09030, 0xf0e040, 0x40c040, 0x40c0e0, 0x4060f0, 0xb050e0]
# Digit cells 0-9 and the sign cell of the digit strips (the README's table).
DIGIT_RGBS = [0xffffff, 0xe04040, 0xf09030, 0xf0e040, 0x40c040, 0x40c0e0, 0x4060f0, 0xb050e0,
              0xf080c0, 0x906030, 0x808080]


def sheet(img, w, h, rgb, cells=None):
    """/ani/<img> (PNG with no extension) and /ani/<img>.bin (AnimPart) with the given cells [(frameNo, x, y, w, h)], or one cell
    (frame 0) covering the whole image."""
    write("/ani/%d" % img, png(w, h, rgb))
    cells = cells or [(0, 0, 0, w, h)]
    o = Out().s16(0).u8(len(cells))
    for no, x, y, cw, ch in cells:
        o.s8(no).s16(x).s16(y).s16(cw).s16(ch)
    write("/ani/%d.bin" % img, o)


def act(aid, frames):
    """/ani/<aid>.act: frames = [(duration, [(img, frameNo, offX, offY, transform)],
    [(boxId, x, y, w, h)])]."""
    o = Out().s16(0).s8(len(frames))
    for duration, parts, boxes in frames:
        o.s16(duration).s8(len(parts))
        for img, no, x, y, tr in parts:
            o.u8(img).s8(no).s16(x).s16(y).s8(tr)
        o.s8(len(boxes))
        for bid, x, y, w, h in boxes:
            o.s8(bid).s16(x).s16(y).s16(w).s16(h)
    write("/ani/%d.act" % aid, o)


def common_images():
    # SplashCanvas.begin/paint: logos drawn centred at x 47/120/190, text strip left at x 84,
    # soundAsk along the bottom, title at the top, bg centred.
    for name, w, h, rgb in [("cplogo", 56, 56, 0xc04040), ("logo", 56, 56, 0xe0c020),
                            ("splogo", 56, 56, 0x40c040), ("logoM", 56, 56, 0xe08020),
                            ("logoM0", 56, 56, 0xe0a020), ("logoM1", 56, 56, 0xe0c060),
                            ("str", 140, 24, 0xf0f0f0), ("soundAsk", 240, 24, 0x406080),
                            ("title", 200, 40, 0x4080c0), ("bg", 240, 320, 0x202040),
                            ("last", 200, 120, 0x404080)]:
        write("/g+/%s.png" % name, png(w, h, rgb))
    # MenuScreen: fm = title/menu background, fm1 = title logo, fmenu = 7 label rows stacked,
    # r0 = menu bar tile, r2 = arrow (drawn plain and mirrored). Each label of fmenu has its own
    # colour (the README's table).
    write("/other/fm.png", png(240, 320, 0x183048))
    write("/other/fm1.png", png(160, 60, 0xd0a030))
    write("/other/fmenu.png", png(100, 7 * 20, MENU_RGBS))
    write("/dia/r0.png", png(24, 24, 0x604020))
    write("/dia/r2.png", png(10, 14, FRAME_RGB))
    # GameLoop.diaImages / Util.drawPanel, drawTipBox: d0 panel corner, d1 tip tile (18 px grid),
    # d2 tip pointer, d3 tip corner; dark, under the bubble's white text.
    write("/dia/d0.png", png(8, 8, FRAME_RGB))
    write("/dia/d1.png", png(18, 18, 0x283848))
    write("/dia/d2.png", png(10, 8, 0x283848))
    write("/dia/d3.png", png(8, 8, 0x182838))
    write("/dia/mv.png", png(240, 200, 0x302050))      # credits picture (GameScene.resetCreditsWipe)
    # Titles 1-5 and 99 swap the hero sheets 4 and 101 (GameData.loadAnimations); same sizes as
    # /ani/4 and /ani/101 so their frame tables still fit.
    for t, rgb in [(1, 0x2050e0), (2, 0x4070ff), (3, 0x2040a0), (4, 0x5080ff), (5, 0x1030c0),
                   (99, 0x80a0ff)]:
        write("/dia/equip_%d.png" % t, png(24, 40, rgb))
        write("/dia/effect_%d.png" % t, png(40, 24, EFFECT_RGB))
    # GameData.loadPhase(0) digit strips. Actor.drawPopups: gains (numberImage2/3) cut 15x17 cells
    # with the '+' at x 150, losses (numberImage1/4) 17x22 cells with the '-' at x 170;
    # GameScene.renderCombo cuts numberImage1 into width/11 cells. n1-n4 and num1-num4 both follow
    # that pattern (1 and 4: 11 cells of 17x22; 2 and 3: 11 cells of 15x17). The other strips are
    # 11 cells of 8x10. Each cell has its own colour (DIGIT_RGBS), so that a number can be read.
    for k in (1, 2, 3, 4):
        w, h = (187, 22) if k in (1, 4) else (165, 17)
        write("/other/n%d.png" % k, png(w, h, DIGIT_RGBS, True))
        write("/other/num%d.png" % k, png(w, h, DIGIT_RGBS, True))
    for name in ("num5", "numbig", "numm", "numlv", "numj", "sport"):
        write("/other/%s.png" % name, png(88, 10, DIGIT_RGBS, True))
    write("/other/miss.png", png(36, 14, 0xe0e0e0))
    write("/other/crit.png", png(30, 14, 0xff4040))
    write("/other/batter.png", png(40, 16, DIGIT_RGB))
    write("/other/opt.png", png(12, 8, FRAME_RGB))   # page arrows of the help/about panel
    # Intro (GameLoop screen 15, GameScene phases 0-6): back slides from y -132 to 20 and up to
    # -162, besaid is the border drawn twice side by side, zhu is drawn at (153, 118),
    # introword holds 19x16 glyph cells six to a column (frames up to 29: five columns).
    write("/intro/back.png", png(240, 490, INTRO_RGB))
    write("/intro/besaid.png", png(120, 40, 0x302010))
    write("/intro/zhu.png", png(60, 80, 0xc03030))
    write("/intro/introword.png", png(5 * 19, 6 * 16, 0xf0f0f0))


def common_text():
    help_lines = ["操作说明", "",
                  "方向键或2/4/6/8：行走。", "5键：攻击，连按可连击。",
                  "1/3/7/9键：使用该格的技能或物品。", "0键：切换快捷栏。",
                  "*键：血怒（需要血怒石）。", "#键：飞行或降落。",
                  "左软键：游戏菜单。", "右软键：暂停菜单。", "",
                  "菜单", "",
                  "左右键：切换标签。", "上下键：选择。",
                  "5键或左软键：确定。", "右软键：返回。", ""]
    help_lines += ["提示%d：多和人交谈，也许有任务。" % i for i in range(1, 16)]
    write("/help.bin", Out().utf("|".join(help_lines)))
    about_lines = ["关于", "", "一个小小的动作角色扮演游戏。", "",
                   "本版的图像和声音均为占位。", ""]
    about_lines += ["成员%d：策划、程序和数据。" % i for i in range(1, 21)]
    write("/about.bin", Out().utf("|".join(about_lines)))
    hints = ["连按5键可打出四段连击。",
             "生命低于一半时会自动使用药品。",
             "记得常用右软键打开暂停菜单存档。",
             "妖怪倒下后过一会儿还会出现。",
             "打妖怪得来的金钱可在商店买装备。"]
    o = Out().s8(len(hints))
    for t in hints:
        o.str(t)
    write("/hs.bin", o)
    words = ["今天天气真好。", "你见过那口老井吗？", "出门在外要小心。",
             "商店来了新货。", "听说林子里有妖怪。"]
    o = Out().s8(len(words))
    for t in words:
        o.str(t)
    write("/word.bin", o)
    write("/intro.dat", Out().utf("很久以前，天下太平。|后来，妖怪来了。"))


# /base.bin slots: (code, name, valueType, storage); codes absent from this list are inactive.
STAT_SLOTS = [(0, "攻击", 1, 0), (1, "防御", 1, 0), (4, "生命", 1, 0), (6, "斗气", 1, 1),
              (10, "暴击", 0, 1), (11, "闪避", 0, 1)]


def common_base():
    """GameData.loadPhase(0): s8 n skipped records, 12 slots, 9 skipped pairs."""
    o = Out().s8(0)
    slots = dict((c, (n, t, st)) for c, n, t, st in STAT_SLOTS)
    for code in range(12):
        name, vtype, storage = slots.get(code, ("-", 0, 0))
        o.s8(1 if code in slots else 0).str(name).s8(0).s8(vtype).s8(storage).s8(0)
    for _ in range(9):
        o.s8(0).s8(0)
    write("/base.bin", o)


def k1_values(o, attack, defence, hp, mp, crit, dodge):
    """VALS(K1) / VALS(ALL) in slot order 0, 1, 4, 6, 10, 11."""
    o.s16(attack).s16(defence).s16(hp).s16(mp).s8(crit).s8(dodge)


def common_anis():
    """Animations the code loads by id (GameData.loadPhase(0), GameMap.initTypes, Npc, Particle,
    the intro) and their images."""
    def one(aid, img, w, h, rgb, n=1, dur=120):
        """n frames of image `img` centred on x and standing on y, box 0 its size."""
        sheet(img, w, h, rgb)
        act(aid, [(dur, [(img, 0, -w // 2, -h, 0)], [(0, -w // 2, -h, w, h)])] * n)
    one(1, 1, 16, 16, FRAME_RGB, 2)          # HUD animation
    one(20, 2, 8, 6, FRAME_RGB, 2)           # "more" mark under a message
    one(21, 3, 8, 8, FRAME_RGB, 2)           # menu cursor
    one(23, 5, 10, 10, MARK_RGB)             # intro map icons
    one(24, 6, 12, 12, MARK_RGB, 2)
    one(25, 7, 60, 30, 0xc0a060)             # intro banner, diagonal pass
    one(26, 8, 60, 30, 0xd0b070)             # intro banner, drop
    one(27, 9, 80, 60, 0xffffff, 4, 150)     # intro clash, played once with a shake
    one(28, 10, 60, 60, 0xa08050, 2)         # intro battle actors, held
    for i in range(4):                       # quest arrows up, down, left, right
        one(224 + i, 11, 12, 12, MARK_RGB, 2)
    one(321, 12, 24, 24, EFFECT_RGB, 3, 60)  # hit sparks (played once)
    one(322, 13, 24, 24, 0xffc080, 3, 60)
    one(324, 14, 32, 32, PORTAL_RGB, 2, 200) # portal
    one(385, 15, 40, 8, FRAME_RGB, 2, 100)   # page mark, flash on a page change (played once)
    one(386, 16, 40, 8, FRAME_RGB, 2, 300)   # page mark, idle
    one(387, 17, 4, 4, EFFECT_RGB, 2)        # credits particle
    one(388, 18, 40, 12, 0xffe060, 2)        # level-up banner over the hero
    one(60, 19, 32, 32, 0xff8040, 2, 150)    # status-effect aura


def common_state():
    """/state/game.bin (unnamed.Frame): s16 n; n x {s16 id, str, str, s8 kind, s8, s8 angle,
    s8 layer, s8 priority, VALS(ALL), s8, ENT(0)}. kind 0 lowers and 1 raises the hero's stats
    (HeroPlayer.adjustedStat), angle 0 flat / 1 percent; layer and priority 0 with an HP value
    make a monster lose that percent of its HP each second (Monster update)."""
    o = Out().s16(2)
    for sid, name, desc, kind, angle, vals in [
            (1, "灼烧", "每秒损失生命。", 0, 1, (0, 0, 10, 0, 0, 0)),
            (2, "神力", "攻击和防御提升。", 1, 1, (20, 20, 0, 0, 0, 0))]:
        o.s16(sid).str(name).str(desc).s8(kind).s8(0).s8(angle).s8(0).s8(0)
        k1_values(o, *vals)
        o.s8(0)
        o.s8(4)
        for d in range(4):
            o.s16(60).s8(15).s8(d).s8(1)
    write("/state/game.bin", o)


# The hero's actions (HeroPlayer states) -> animation id; each is listed for facings 0-3.
HERO_ACTIONS = [(0, 40), (1, 41), (2, 42), (3, 43), (4, 44), (5, 45), (6, 46), (7, 47), (10, 48),
                (11, 49), (16, 50), (19, 51), (38, 52), (40, 53)]
HERO_LEVELUP_ANI = 54   # action 18, any facing
HERO_SHOT_ANI = 55      # action 13, any facing: a monster's shot (Monster, hero entries)
HERO_TALK_ANI = 56      # action 20, any facing: talk prompt over the hero (Npc.handleInteract)


def common_hero():
    """/role/index.bin, /role/<id>.bin (Role), /role/<id>_1.bin (level rows) and the hero's
    animations on sheets 4 (body) and 101 (slash)."""
    write("/role/index.bin", Out().s16(0).s16(HERO_ROLE).str("少侠"))
    levels = [(1, 0, 20, 10, 200, 50), (2, 60, 26, 13, 240, 60), (3, 150, 32, 16, 280, 70),
              (4, 300, 38, 19, 320, 80), (5, 500, 44, 22, 360, 90)]
    o = Out().s8(0).s8(1).s8(len(levels)).s8(0).s16(0)
    o.s8(1).s8(1).s8(1).s8(len(levels))          # one range: file 1, levels 1..5
    o.s8(len(HERO_ACTIONS) * 4 + 3)
    for action, aid in HERO_ACTIONS:
        for facing in range(4):
            o.s16(aid).s8(action).s8(facing).s8(1)
    for action, aid in [(18, HERO_LEVELUP_ANI), (13, HERO_SHOT_ANI), (20, HERO_TALK_ANI)]:
        o.s16(aid).s8(action).s8(-1).s8(1)
    write("/role/%d.bin" % HERO_ROLE, o)
    o = Out()
    for lv, exp, atk, dfn, hp, mp in levels:    # exp: needed from the level before (Role.addExp)
        o.s8(lv).s32(exp)
        k1_values(o, atk, dfn, hp, mp, 3, 2)
    write("/role/%d_1.bin" % HERO_ROLE, o)

    sheet(4, 24, 40, HERO_RGB)
    sheet(101, 40, 24, EFFECT_RGB)
    sheet(20, 48, 12, 0xffe060)                 # level-up ring
    body = (4, 0, -12, -40, 0)
    feet = (0, -8, -8, 16, 8)                   # walls and being hit
    tall = (2, -12, -40, 24, 40)                # height for marks over the head
    reach = (1, -30, -40, 60, 48)               # attack area
    plain = lambda dur, n: [(dur, [body], [feet, tall])] * n
    strike = [(130, [body], [feet, tall]), (130, [body, (101, 0, -20, -32, 0)], [feet, tall, reach]),
              (130, [body], [feet, tall])]
    frames = {0: plain(300, 1), 1: plain(180, 2), 2: strike, 3: strike, 4: strike, 5: strike,
              6: plain(300, 1), 7: plain(180, 2), 10: plain(180, 2), 11: plain(400, 1),
              16: plain(180, 2), 19: strike + strike, 38: plain(300, 1), 40: plain(300, 1)}
    for action, aid in HERO_ACTIONS:
        act(aid, frames[action])
    act(HERO_LEVELUP_ANI, [(150, [(20, 0, -24, -12, 0)], [])] * 4)
    sheet(21, 10, 10, 0xff6020)                 # monster shot
    act(HERO_SHOT_ANI, [(100, [(21, 0, -5, -10, 0)], [(1, -5, -10, 10, 10)])] * 3)
    sheet(22, 16, 12, 0xffffff)                 # talk prompt
    act(HERO_TALK_ANI, [(300, [(22, 0, -8, -12, 0)], [])] * 2)


def rect(x, y, w, h, rgb):
    """LayoutBlock item type 0: a filled rectangle."""
    return (x, y, w, h, 0, 0, rgb, None)


def block(o, btype, left, top, w, h, items):
    """LayoutBlock record: s16 type, left, top, w, h; u8 k; k x {s16 x, y, w, h, s8 itemType,
    s8 alpha, s32 color, s32 frameIndex when itemType is 2 or 3}."""
    o.s16(btype).s16(left).s16(top).s16(w).s16(h).u8(len(items))
    for x, y, iw, ih, itype, alpha, color, extra in items:
        o.s16(x).s16(y).s16(iw).s16(ih).s8(itype).s8(alpha).s32(color)
        if itype in (2, 3):
            o.s32(extra)


def panel(w, h):
    """Border and body rectangles of a plain panel."""
    return [rect(0, 0, w, h, FRAME_RGB), rect(2, 2, w - 4, h - 4, PANEL_RGB)]


# Widget records (unnamed.Widget, the second table of /ui/game.bin): menu id -> (cell width,
# cell height, column gap, row gap). A layout item of type 2 names one in its color field and the
# widget draws, by its kind, what Widget's comment lists, in the RGB of the item's extra int; grid
# kinds outline as many cells as fit in the item's rectangle.
WIDGETS = {
    25: (24, 24, 4, 4),     # bag grid, seven to a row (LayoutBlock.select(25))
    40: (24, 24, 8, 0),     # hotkey slots
    41: (190, 18, 0, 4),    # equipment tab: the two lists' labels, then seven rows
    39: (130, 18, 0, 4),    # status rows beside the hero's picture: level, exp, money, stats
    42: (38, 16, 4, 0),     # menu tabs
    43: (80, 14, 0, 4),     # option rows of the small panels
    44: (26, 26, 4, 4),     # shop grid
    45: (190, 18, 0, 4),    # task rows, then the chosen task's text
    47: (93, 40, 4, 4),     # the six entries of tab 3, three to a column
    48: (120, 16, 0, 4),    # pause menu rows
    49: (120, 17, 0, 4),    # quantity, then total price
    50: (24, 24, 0, 0),     # the vendor's item: icon cell, name and price beside it
    5: (188, 16, 0, 0),     # notices: the first of GameScene.messages
    26: (148, 16, 0, 0),    # drops: one row per reward
    21: (180, 20, 0, 0),    # save slots: one text row each
    46: (194, 12, 0, 2),    # text of the help and about pages
    22: (140, 20, 0, 0),    # off / on text
    24: (0, 0, 0, 0),       # the chosen bag entry: name, sell price, description
    27: (0, 0, 0, 0),       # the chosen shop item: name, price, description
    30: (0, 0, 0, 0),       # hero's HP bar
    31: (0, 0, 0, 0),       # hero's MP bar
    32: (0, 0, 0, 0),       # focused enemy's HP bar
    38: (0, 0, 0, 0),       # the hero's picture and his worn equipment's name
}
UI_ICONS = 1    # embedded UI image: two 8x16 cells (frames 0 and 1)


def grid(x, y, w, h, menu_id, rgb=FRAME_RGB):
    """LayoutBlock item type 2: the Widget `menu_id` over the rectangle x, y, w, h."""
    return (x, y, w, h, 2, 0, menu_id, rgb)


def icon(x, y, frame):
    """LayoutBlock item type 1: cell `frame` of the embedded UI image."""
    return (x, y, 8, 16, 1, 0, (UI_ICONS << 16) | frame, None)


def common_ui():
    """/ui/game.bin (GameData.initUi): embedded UI images with their cell tables, Widget records,
    then LayoutBlocks keyed by type (LayoutBlock.arrange places most of them)."""
    o = Out().s16(1)
    data = png(16, 16, FRAME_RGB)
    o.s16(UI_ICONS).s32(len(data)).raw(data)
    o.s8(2).s8(0).s16(0).s16(0).u8(8).u8(16).s8(1).s16(8).s16(0).u8(8).u8(16)
    o.s16(len(WIDGETS))
    for kind in sorted(WIDGETS):
        o.s16(kind)
        for v in WIDGETS[kind]:
            o.s16(v)
    blocks = [
        # HUD (GameScene.renderWorld): 1 top bar (HP, MP), 2 focused monster (top right),
        # 3 bottom bar with the hotkey slots, 5 messages, 26 rewards, 29 bottom bar outside
        # battle maps, 31 never shown, 7 map-name banner (its text is drawn by the code).
        (1, 0, 0, 130, 24, [rect(0, 0, 130, 24, PANEL_RGB), grid(4, 4, 100, 6, 30, 0xd03030),
                            grid(4, 14, 100, 6, 31, 0x3050d0)]),
        (2, 0, 0, 100, 16, [rect(0, 0, 100, 16, PANEL_RGB), grid(4, 5, 92, 6, 32, 0xd03030)]),
        (3, 0, 0, 240, 30, [rect(0, 0, 240, 30, PANEL_RGB), grid(56, 3, 128, 24, 40)]),
        (5, 0, 40, 200, 22, panel(200, 22) + [grid(6, 3, 188, 16, 5)]),
        (26, 40, 70, 160, 54, panel(160, 54) + [grid(6, 3, 148, 48, 26)]),
        (29, 0, 0, 240, 20, [rect(0, 0, 240, 20, PANEL_RGB)]),
        (31, 0, 0, 240, 10, []),
        (7, 0, 0, 200, 20, []),
        # In-game menu (screen 23): 4 frame with the tab row, 8-13 pages 0-5 (status,
        # equipment, bag, 6-entry view, tasks, system); item panels 17/18 (two options),
        # 19/20 (three options), 15 quantity, 6 shop, 101 single-item vendor (Npc kind 5
        # subType 0, param 101).
        (4, 0, 0, 230, 300, panel(230, 300) + [grid(10, 8, 210, 16, 42)]),
        (8, 15, 40, 210, 250, panel(210, 250) + [grid(10, 10, 48, 64, 38),
                                                  grid(68, 10, 130, 194, 39)]),
        (9, 15, 40, 210, 250, panel(210, 250) + [grid(10, 10, 190, 230, 41)]),
        (10, 15, 40, 210, 250, panel(210, 250) + [grid(7, 10, 196, 84, 25),
                                                   rect(7, 110, 196, 130, 0x203040),
                                                   grid(11, 114, 188, 122, 24)]),
        (11, 15, 40, 210, 250, panel(210, 250) + [grid(10, 10, 190, 132, 47)]),
        (12, 15, 40, 210, 250, panel(210, 250) + [grid(10, 10, 190, 84, 45)]),
        (13, 15, 40, 210, 250, panel(210, 250) + [grid(45, 10, 120, 140, 48)]),
        (17, 0, 0, 100, 50, panel(100, 50) + [grid(10, 8, 80, 32, 43)]),
        (18, 0, 0, 100, 50, panel(100, 50) + [grid(10, 8, 80, 32, 43)]),
        (19, 0, 0, 100, 70, panel(100, 70) + [grid(10, 8, 80, 54, 43)]),
        (20, 0, 0, 100, 70, panel(100, 70) + [grid(10, 8, 80, 54, 43)]),
        (15, 0, 0, 160, 60, panel(160, 60) + [grid(20, 10, 120, 38, 49),
                                              icon(8, 10, 0), icon(144, 10, 1)]),
        (6, 0, 0, 220, 260, panel(220, 260) + [grid(5, 10, 210, 86, 44),
                                               rect(5, 106, 210, 144, 0x203040),
                                               grid(9, 110, 202, 136, 27)]),
        (101, 0, 0, 160, 60, panel(160, 60) + [rect(44, 16, 106, 32, 0x203040),
                                               grid(10, 18, 24, 24, 50)]),
        # Menus of the main menu and the pause menu: 21 save/load slots, 22 sound, 23 help,
        # 28 about (their pages' text area is the item of menu id 46), 32 pause menu (7 rows).
        (21, 0, 0, 200, 80, panel(200, 80) + [grid(10, 10, 180, 60, 21)]),
        (22, 0, 0, 160, 60, panel(160, 60) + [grid(10, 20, 140, 20, 22)]),
        (23, 0, 0, 220, 300, panel(220, 300) + [grid(13, 13, 194, 274, 46)]),
        (28, 0, 0, 220, 300, panel(220, 300) + [grid(13, 13, 194, 274, 46)]),
        (32, 0, 0, 140, 160, panel(140, 160) + [grid(10, 10, 120, 140, 48)]),
    ]
    o.s16(len(blocks))
    for b in blocks:
        block(o, *b)
    write("/ui/game.bin", o)


def make_common():
    write("/g+/sound.mid", midi_silent())
    write("/sound/bgm1.mid", midi_silent())
    common_images()
    common_text()
    common_base()
    common_anis()
    common_state()
    common_hero()
    common_ui()


# ---- world: items, skills, tasks, maps, scripts, enemies, npcs ----
#
# Ids other parts rely on (make_world owns them):
#   maps: 1 村庄 (Village) (the start map, GameData.loadedCount; its mode-1 point has value 1) and
#   2 魔殿 (Demon Hall) (reached by the portal on map 1); /map/index.bin names both.
#   equipment 6 (starting title, Role), 7 (Iron Sword: shop, vendor, chest, drop);
#   goods 1-4 (stat pills, Role.getSkillBonus), 5 (Blood-Rage Stone, key *), 14 (potion, used by
#   itself below half HP), 15 (spirit potion, hotkey 9); skill 1 (the hero's: 20 MP, cooldown
#   100), skill 10 (the boss's melee, layer 2); task 1; enemies 1 (monster) and 2 (boss);
#   scripts 1 (elder), 2 (ending NPC), 3 (boss); npc ids on the maps 11-23.
#   animation images 150-160, animations 500-530; /mapblock/1-4; /cell/1-3.
#   From make_common: ani 324 (mode-0 portal), ui blocks 6 (shop) and 101 (vendor panel),
#   status effect 1, the stat slot order above.
#   Script variables: V0 the elder's step (0 new, 1 task given, 2 done), V1 the kill counter of
#   task 1, R4 = 200 (set by the elder) opens the menus, Blood-Rage (> 90) and flight (> 180).

W_NPC = [0x40c0a0, 0xe0a040, 0xa0e040, 0xc08060, 0xf0f0f0]   # elder, 2 shopkeepers, vendor, sage
W_CHEST, W_CHEST_OPEN, W_POINT = 0x8a5020, 0xe0b060, 0x60ffff
W_MONSTER, W_BOSS, W_SKILL = 0xe03030, 0xb00060, 0xffa000


def w_sprite(aid, img, w, h, rgb, frames=2, dur=150, reach=None):
    """/ani/<img>, /ani/<img>.bin and /ani/<aid>.act (Animation): `frames` frames drawing the
    image centred on x and standing on y; box 0 the feet (walls, contact), 2 the height, 1 the
    attack area when `reach` = (x, y, w, h) is given."""
    sheet(img, w, h, rgb)
    boxes = [(0, -w // 2, -8, w, 8), (2, -w // 2, -h, w, h)] + ([(1,) + reach] if reach else [])
    o = Out().s16(0).s8(frames)
    for _ in range(frames):
        o.s16(dur).s8(1).u8(img).s8(0).s16(-w // 2).s16(-h).s8(0)
        o.s8(len(boxes))
        for b, x, y, bw, bh in boxes:
            o.s8(b).s16(x).s16(y).s16(bw).s16(bh)
    write("/ani/%d.act" % aid, o)


def w_ent(o, pairs):
    """GameData.readEntriesWithDefault: each (ani, action) for facings 0-3, active."""
    o.s8(4 * len(pairs))
    for aid, action in pairs:
        for d in range(4):
            o.s16(aid).s8(action).s8(d).s8(1)
    return o


def w_icons(o, icons):
    """IMGTAB: s16 n; n x {s16 id, s32 len, PNG}."""
    o.s16(len(icons))
    for iid, rgb in icons:
        data = png(20, 20, rgb)
        o.s16(iid).s32(len(data)).raw(data)


def world_items():
    # /equip/game.bin (ItemData): category 1 is shop list 0; level 0 and rank 0 put an item in
    # the shop and let any level wear it; equipment 6 is kept out of the shop with 1 and 1.
    o = Out()
    w_icons(o, [(1, 0x8080c0), (2, 0xc0c0d0)])
    o.s16(2)
    for eid, name, desc, cat, lv, cost, value, stats, icon in [
            (6, "布衣", "出门穿的衣服。", 2, 1, 0, 10, (5, 5, 0, 0, 0, 0), 1),
            (7, "铁剑", "一把锋利的剑。", 1, 0, 120, 60, (15, 0, 0, 0, 5, 0), 2)]:
        o.s16(eid).str(name).str(desc).s8(cat).s8(0).s16(0).s8(lv).s32(cost).s32(value)
        o.s8(0).s8(0)
        k1_values(o, *stats)
        o.s8(lv).s8(0)                      # rank (needed level), skipped byte
        k1_values(o, *stats)                     # read and dropped
        o.s8(0).s8(0).s8(0)                 # two skipped bytes, no effects
        o.s8(0).s16(0).s16(0).s8(0)         # skipped, no animations
        o.s16(icon)
    write("/equip/game.bin", o)
    # /goods/game.bin (unnamed.Entity): type 3 = stat pill (grows a stat, Role bonus), 1 = sold
    # consumable; effects {stat slot, mode (0 flat, 1 percent), amount}; price, sell price.
    goods = [(1, "力量丹", "攻击成长。", 3, 200, 100, [(0, 1, 10)]),
             (2, "铁皮丹", "防御成长。", 3, 200, 100, [(1, 1, 10)]),
             (3, "灵气丹", "斗气成长。", 3, 200, 100, [(6, 1, 10)]),
             (4, "活力丹", "生命成长。", 3, 200, 100, [(4, 1, 10)]),
             (5, "血怒石", "战斗中按*键使用。", 1, 300, 150, []),
             (14, "金创药", "恢复30%生命。", 1, 20, 10, [(4, 1, 30)]),
             (15, "回气散", "恢复50%斗气。", 1, 20, 10, [(6, 1, 50)])]
    o = Out()
    w_icons(o, [(g[0], (0x30 + 0x20 * i) << 16 | 0xa040) for i, g in enumerate(goods)])
    o.s16(len(goods))
    for gid, name, label, gtype, price, sell, effects in goods:
        o.s16(gid).str(name).str(label).s8(0).s8(gtype).s8(0).s16(0).s16(0).s8(0)
        o.s32(price).s32(sell).s8(len(effects))
        for stat, mode, amount in effects:
            o.s8(stat).s8(0).s8(mode).s16(amount)
        o.s8(0).s8(0)                       # no status effects, no animations
        o.s16(gid)
    write("/goods/game.bin", o)
    # /skill/game.bin (unnamed.Scene): skill 1 is the hero's (type 0): costs 20 MP (action type
    # 2 on slot 6), cooldown 100 ticks (action type 3), layer 3 = an area strike drawn with
    # animation 530 (action 15) that may Burn (status 1, 30%, 5 s); timer 1 = learned.
    # Skill 10 is the boss's melee (type 1, layer 2: Creature plays its action 2).
    o = Out()
    w_icons(o, [(1, W_SKILL)])
    o.s16(2)
    o.s16(1).str("旋风斩").str("攻击周围的敌人。").s8(1).s8(0).s8(3).s8(0).s16(0)
    o.s8(0).s8(2).s8(2).s8(6).s8(0).s16(20).s8(3).s8(0).s8(0).s16(100)
    o.s8(0).s8(1).s16(1).s8(30).s8(5)
    w_ent(o, [(530, 15)]).s16(1)
    o.s16(10).str("魔爪").str("魔王的攻击。").s8(0).s8(1).s8(2).s8(0).s16(0)
    o.s8(0).s8(0).s8(0).s8(0).s8(0).s16(0)
    write("/skill/game.bin", o)
    write("/task/game.bin", Out().s16(1).s16(1).str("驱除妖怪")
          .str("击败村墙南边的两只妖怪，再回来见长老。"))


def world_enemies():
    """/enemy/<id>.bin (unnamed.Enemy): name, desc, 4 skipped bytes, u8 attackRange (0 melee),
    s8 healPercent, u8 sightRange, s8 speed, VALS(K2) attack/defence/HP, no skipped list,
    drops {kind 0 exp (id = amount) / 1 money / 2 equipment / 3 goods, id, amount, chance %},
    skills {skill id, weight}, ENT(2) of its actions."""
    for eid, name, rng, sight, speed, stats, drops, skills, aid, actions in [
            (1, "小妖", 0, 80, 2, (12, 2, 60),
             [(0, 30, 0, 100), (1, 0, 25, 100), (3, 14, 1, 40), (2, 7, 1, 10)], [],
             510, [0, 1, 2, 9, 11, 21, 22, 23]),
            (2, "魔王", 40, 120, 2, (16, 2, 150), [], [(10, 10)],
             520, [0, 1, 2, 9, 11])]:
        o = Out().str(name).str("敌人。").s8(0).s8(0).s16(0).u8(rng).s8(0).u8(sight).s8(speed)
        o.s16(stats[0]).s16(stats[1]).s16(stats[2]).s8(0)
        o.s8(len(drops))
        for kind, did, amount, chance in drops:
            o.s8(kind).s16(did).s16(amount).s8(chance)
        o.s8(len(skills))
        for sid, weight in skills:
            o.s16(sid).s8(weight)
        w_ent(o, [(aid, a) for a in actions])
        write("/enemy/%d.bin" % eid, o)


# A tiny assembler for /script/<id>.scr lines (ScriptPlayer.step): each line is the opcode
# char followed by its argument chars.
def w_text(s):
    return [ord(c) for c in s]


def s_cmp(a, b):            # 8: compare operand a with b (V<n>, R<n>, L<number>, ...)
    return [8, len(a)] + w_text(a) + [ord(",")] + w_text(b)


def s_set(a, b):            # 9: a = b
    return [9, len(a)] + w_text(a) + [ord(",")] + w_text(b)


def s_add(a, b):            # 12: a += b (H22 money, H21 exp, W<id> goods, V<n>, R<n>)
    return [12, len(a)] + w_text(a) + [ord(",")] + w_text(b)


def s_jeq(label):           # 2: jump when the last compare was equal
    return [2, label]


def s_jne(label):           # 3: jump when it was not equal
    return [3, label]


def s_jlt(label):           # 5: jump when a < b
    return [5, label]


def s_tip(npc, kind, text):  # 20: speech bubble over the Npc with this id and kind
    return [0x14, npc, kind, 0, 0, 0, 0] + w_text("*" + text)


def s_msg(kind, text):      # 21: message box; kind 2 waits for 5, 4 asks yes (R5=1) / no (R5=2)
    return [0x15, kind, 0] + w_text(text)


def s_task(tid, kind, target, count, counter, x, y, mid):  # 23: accept a task
    return [0x17, tid, kind, target, count, counter, x, y, mid]


def s_task_done(tid):       # 24: complete a task
    return [0x18, tid]


def s_switch(what, mode):   # 43: 0 hero skills (mode = skill id to learn), 999 game over, 1001 with 2 credits
    return [ord("+"), what, mode]


def s_solid(kind, aid, flag):  # 48: kind 4 = boss with this enemy id becomes active
    return [ord("0"), kind, aid, flag]


def s_hero_state(state, facing):  # 47: object 1 = the hero takes this state (0 idle) and facing
    return [ord("/"), 1, 0, state, facing, 0, 0]


S_END = [99]


def w_script(sid, *lines):
    """/script/<sid>.scr: s16 line count, each line a ustr. A str item labels the next line; a
    str inside a line is a jump to that label."""
    labels, n = {}, 0
    for item in lines:
        if isinstance(item, str):
            labels[item] = n
        else:
            n += 1
    o = Out().s16(n)
    for item in lines:
        if not isinstance(item, str):
            o.ustr([labels[c] if isinstance(c, str) else c for c in item])
    write("/script/%d.scr" % sid, o)


def world_scripts():
    colon = "\uff1a"        # showTip needs a full-width colon in the text
    w_script(1,             # the elder (Npc 11 on map 1)
             s_cmp("V0", "L0"), s_jne("asked"),
             s_tip(11, 1, "长老" + colon + "欢迎你，年轻的英雄。请听我说。"),
             s_set("R4", "L200"),
             s_switch(0, 1),        # learns skill 1 on hotkey 1
             s_msg(2, "围墙南边的田野里有妖怪出没。"),
             s_msg(4, "你愿意去赶走两只妖怪吗？|愿意|不了"),
             s_cmp("R5", "L1"), s_jne("refused"),
             s_set("V0", "L1"),
             s_task(1, 3, 1, 2, 1, 240, 450, 1),
             S_END,
             "refused", s_msg(2, "准备好了再来找我。"), S_END,
             "asked", s_cmp("V0", "L2"), s_jeq("thanks"),
             s_cmp("V1", "L2"), s_jlt("not_yet"),
             s_task_done(1), s_set("V0", "L2"),
             s_add("H22", "L500"), s_add("H21", "L100"), s_add("W5", "L2"),
             s_msg(2, "干得好！送你500金钱和两块血怒石。"), S_END,
             "not_yet", s_msg(2, "先去击败围墙南边的两只妖怪。"), S_END,
             "thanks", s_tip(11, 1, "长老" + colon + "再次谢谢你，英雄。"), S_END)
    w_script(2,             # the sage (Npc 23 on map 2)
             s_tip(23, 1, "贤者" + colon + "你的旅程可以在此结束。"),
             s_msg(4, "你要就此结束旅程吗？|结束|放弃"),
             s_cmp("R5", "L1"), s_jne("give_up"),
             s_switch(1001, 2), S_END,
             "give_up", s_switch(999, 0), S_END)
    # The boss's own script: it starts to fight. Its death ends with its enemy id in
    # GameData.queueOne (B2 = 1); the killing blow froze the hero mid-strike (Creature sets
    # GameData.loaded = false, and the strike states only go on while it is true), so the
    # script then puts him back in his idle state, facing down.
    w_script(3, s_solid(4, 2, 1),
             "alive", s_cmp("B2", "L1"), s_jne("alive"),
             s_hero_state(0, 1), S_END)


def w_tail(o, x, y, pairs, scripts=()):
    """Actor.readParts: scripts {id, slot (0 main, 1 talk)}; then x, y and ENT(1)."""
    o.s8(len(scripts))
    for sid, slot in scripts:
        o.s16(sid).s8(slot)
    return w_ent(o.s16(x).s16(y), pairs)


def w_talker(nid, param, mode, x, y, aid, script=0):
    """Map entry 1: Npc kind 1 (param 6 = shop of list `mode`), facing down, alive."""
    o = Out().s8(1).s16(nid).s16(param).s8(mode).s8(1).s8(0)
    return w_tail(o, x, y, [(aid, 0)], [(script, 1)] if script else [])


def w_point(nid, value, mode, x, y):
    """Map entry 6: mode 0 portal to map `value` (sprite 324), mode 1 arrival point from map
    `value`."""
    o = Out().s8(6).s16(nid).s16(value).s8(mode).s8(1).s8(0)
    return w_tail(o, x, y, [(506, 0)] if mode == 1 else [])


def w_map(mid, name, cols, rows, blocks, wall, entries, cells):
    """/map/<mid>.map (GameMap): name, size in 16-px tiles, 8-px collision cells, block images;
    two tile layers column by column (layer 0 floor or wall, layer 1 empty); entries; cell
    sprites {/cell id, x, y}; the collision grid column by column (2 blocks walking and flying);
    no discarded cell sprites."""
    o = Out().str(name).s16(cols).s16(rows).s8(16).s8(16).s8(8).s8(8).s8(0)
    o.s8(2).s8(blocks[0]).s8(blocks[1])
    for c in range(cols):
        for r in range(rows):
            o.s8(1 if wall(c, r) else 0).s8(1).s8(0).s8(0).s8(-1).s8(0).s8(0).s8(0)
    o.s16(len(entries))
    for e in entries:
        o.raw(e.b)
    o.s16(len(cells))
    for img, x, y in cells:
        o.s16(img).s8(0).s8(0).s8(0).s16(x).s16(y).s16(0).s16(0)
    for c in range(cols * 2):
        for r in range(rows * 2):
            o.s8(2 if wall(c // 2, r // 2) else 0)
    write("/map/%d.map" % mid, o.s16(0))


def world_maps():
    for bid, rgb in [(1, 0x4a8a3a), (2, 0x707070), (3, 0x3a3a5a), (4, 0x202028)]:
        write("/mapblock/%d" % bid, png(16, 16, rgb))
    for cid, w, h, rgb in [(1, 20, 16, 0x9a9a80), (2, 24, 20, 0x206020), (3, 16, 40, 0x5a4a6a)]:
        write("/cell/%d" % cid, png(w, h, rgb))
    for i, rgb in enumerate(W_NPC):
        w_sprite(500 + i, 150 + i, 24, 32, rgb)
    w_sprite(505, 155, 24, 20, W_CHEST)
    w_sprite(506, 156, 20, 6, W_POINT)
    w_sprite(507, 157, 24, 20, W_CHEST_OPEN, 3)
    w_sprite(510, 158, 28, 24, W_MONSTER, reach=(-22, -28, 44, 36))
    w_sprite(520, 159, 48, 56, W_BOSS, reach=(-40, -60, 80, 76))
    w_sprite(530, 160, 128, 96, W_SKILL, 3, 120, reach=(-64, -96, 128, 104))
    write("/map/index.bin", Out().s16(2).s16(1).str("村庄").s8(0).s16(2).str("魔殿").s8(0))

    edge = lambda cols, rows: lambda c, r: c in (0, cols - 1) or r in (0, rows - 1)
    chest = Out().s8(5).s16(15).s8(1).s8(4)
    for kind, iid, count in [(3, 14, 3), (3, 15, 2), (4, 7, 1), (99, 0, 200)]:
        chest.s8(kind).s16(iid).s16(count)
    w_map(1, "村庄", 30, 40, (1, 2),
          lambda c, r: edge(30, 40)(c, r) or (r == 20 and not 13 <= c <= 16),
          [w_point(1, 1, 1, 240, 200),                       # start point (new game)
           w_talker(11, 0, 0, 200, 150, 500, 1),             # elder with the task
           w_talker(12, 6, 0, 80, 100, 501),                 # shop: equipment
           w_talker(13, 6, 2, 140, 100, 502),                # shop: goods
           w_tail(Out().s8(5).s16(14).s8(0).s16(101).s16(7), 330, 110, [(503, 0)]),  # vendor
           w_tail(chest, 400, 200, [(505, 0), (507, 11)]),    # chest
           Out().s8(2).s16(1).s16(30).s8(48).s8(0).s16(160).s16(430).s8(0),   # monsters
           Out().s8(2).s16(1).s16(30).s8(48).s8(0).s16(330).s16(470).s8(0),
           w_point(16, 2, 0, 240, 590)],                      # portal to map 2
          [(1, 40, 240), (2, 420, 380)])
    w_map(2, "魔殿", 20, 30, (3, 4), edge(20, 30),
          [w_point(21, 1, 1, 160, 420),                      # arrival from map 1
           w_point(22, 1, 0, 50, 440),                       # portal back to map 1
           Out().s8(3).s16(2).s8(1).s8(1).s16(3).s8(0).s16(160).s16(170).s8(0),  # boss
           w_talker(23, 0, 0, 260, 400, 504, 2)],            # sage: ending or game over
          [(3, 60, 80), (3, 244, 80)])


def make_world():
    world_items()
    world_enemies()
    world_scripts()
    world_maps()


if __name__ == "__main__":
    make_common()
    make_world()
