package base;

import java.io.DataInputStream;
import java.util.Vector;
import unnamed.Enemy;
import unnamed.GameData;
import unnamed.ItemData;
import unnamed.Util;

public final class ScriptPlayer
{
    public int scriptId;

    private int pc;
    private int jumpTarget;
    private String[] script;
    public boolean waiting;
    public boolean running;
    public boolean stopped;
    private Vector pending;
    private int compareResult;

    public ScriptPlayer(int scriptId)
    {
        this.pc = 0;
        this.script = null;
        this.pending = new Vector();
        this.scriptId = scriptId;

        StringBuffer sb = new StringBuffer();
        sb.append("/script/");
        sb.append(scriptId);
        sb.append(".scr");
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(sb.toString()));
        try
        {
            int lineCount = dis.readShort();
            this.script = new String[lineCount];
            for (int i = 0; i < lineCount; i++)
            {
                this.script[i] = Util.readString(dis);
            }
            this.pc = 0;
            this.waiting = false;
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void dispose()
    {
        this.script = null;
        this.pending.removeAllElements();
        this.pending = null;
    }

    // An operand is a prefix letter selecting the value source, followed by its argument.
    private static int evaluate(String text)
    {
        char kind = text.charAt(0);
        String args = text.substring(1);
        int result = 0;

        switch (kind)
        {
            case 'P':
            {
                int property = Integer.parseInt(args);
                switch (property)
                {
                    case 0:
                    {
                        result = GameScene.world.pixelWidth;
                        break;
                    }
                    case 1:
                    {
                        result = GameScene.world.pixelX;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 'H':
            {
                int property = Integer.parseInt(args);
                switch (property)
                {
                    case 20:
                    {
                        result = GameScene.world.stats.level;
                        break;
                    }
                    case 4:
                    {
                        int slot = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
                        result = GameScene.world.stats.cappedStats[slot];
                        break;
                    }
                    case 22:
                    {
                        result = GameScene.world.money;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            case 'V':
            {
                int index = Integer.parseInt(args);
                if (kind >= 0 && index < GameScene.counts.length)
                {
                    result = GameScene.counts[index];
                }
                break;
            }
            case 'E':
            {
                String[] parts = Util.split(args, "|");
                if (parts.length == 2)
                {
                    int typeId = Integer.parseInt(parts[0]);
                    int checkEquipped = Integer.parseInt(parts[1]);
                    int count = 0;
                    int invCount = GameScene.world.inventory.size();
                    for (int i = 0; i < invCount; i++)
                    {
                        short[] slotData = (short[]) GameScene.world.inventory.elementAt(i);
                        if (slotData[0] == 1)
                        {
                            ItemData item = GameData.getEquipDef(slotData[1]);
                            if (checkEquipped > 0)
                            {
                                if (item.typeId == typeId)
                                {
                                    count += slotData[2];
                                }
                            }
                            else if (item.typeId == typeId)
                            {
                                count += slotData[2];
                            }
                        }
                    }
                    if (HeroPlayer.currentTitle != null)
                    {
                        if (checkEquipped > 0)
                        {
                            if (HeroPlayer.currentTitle.typeId == typeId)
                            {
                                count++;
                            }
                        }
                        else if (HeroPlayer.currentTitle.typeId == typeId)
                        {
                            count++;
                        }
                    }
                    result = count;
                }
                break;
            }
            case 'W':
            {
                int itemId = Integer.parseInt(args);
                int count = 0;
                int invCount = GameScene.world.inventory.size();
                for (int i = 0; i < invCount; i++)
                {
                    short[] slotData = (short[]) GameScene.world.inventory.elementAt(i);
                    if (slotData[0] == 2 && slotData[1] == itemId)
                    {
                        count += slotData[2];
                    }
                }
                result = count;
                break;
            }
            case 'T':
            {
                int property = Integer.parseInt(args);
                result = GameScene.camera.tick;
                break;
            }
            case 'L':
            {
                result = Integer.parseInt(args);
                break;
            }
            case 'R':
            {
                int index = Integer.parseInt(args);
                if (kind >= 0 && index < GameScene.cooldowns.length)
                {
                    result = GameScene.cooldowns[index];
                }
                break;
            }
            case '%':
            {
                int actorId = Integer.parseInt(args);
                result = 100;
                if (GameScene.npcs != null && GameScene.npcs.size() > 0)
                {
                    Actor actor = GameScene.findActor(GameScene.npcs, actorId, 2);
                    if (actor != null && actor instanceof Creature && actor.id == actorId)
                    {
                        Creature creature = (Creature) actor;
                        Enemy template = GameData.getActor((short) actorId, false);
                        int slot = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
                        int maxHp = template.baseStats[slot];
                        int curHp = creature.stats[slot];
                        result = curHp * 100 / maxHp;
                    }
                }
                break;
            }
            case 'B':
            {
                int itemId = Integer.parseInt(args);
                int found = 0;
                int qSize = GameData.queueOne.size();
                for (int i = 0; i < qSize; i++)
                {
                    short id = ((Integer) GameData.queueOne.elementAt(i)).shortValue();
                    if (id == itemId)
                    {
                        found = 1;
                        break;
                    }
                }
                result = found;
                break;
            }
            default:
            {
                break;
            }
        }
        return result;
    }

    private static void setObjectState(Vector list, int actorId, int x, int y, int facing, int mode)
    {
        Actor actor = GameScene.findActor(list, actorId, mode);
        if (actor != null)
        {
            if (x > 0 && y > 0)
            {
                actor.pixelWidth = x;
                actor.pixelX = y;
            }
            actor.facing = facing;
            actor.turn(-1, true);
        }
    }

    private static void resetGroupFlags(int flagType, int groupId, int count, boolean value)
    {
        int reset = 0;
        switch (flagType)
        {
            case 3:
            {
                int npcCount = GameScene.npcs.size();
                if (count > npcCount)
                {
                    return;
                }
                for (int i = 0; i < npcCount; i++)
                {
                    if (reset == count)
                    {
                        break;
                    }
                    Actor actor = (Actor) GameScene.npcs.elementAt(i);
                    if (actor instanceof Monster)
                    {
                        Monster monster = (Monster) actor;
                        if (groupId == monster.template.enemyId)
                        {
                            if (monster.dead)
                            {
                                monster.dead = false;
                                reset++;
                            }
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static void setFlag(int flagType, int groupId, boolean value)
    {
        switch (flagType)
        {
            case 1:
            {
                GameScene.world.dead = value;
                break;
            }
            case 2:
            {
                Actor actor = GameScene.findActor(GameScene.monsters, groupId, 1);
                if (actor != null)
                {
                    actor.dead = value;
                }
                break;
            }
            case 3:
            {
                int count = GameScene.npcs.size();
                for (int i = 0; i < count; i++)
                {
                    Actor actor = (Actor) GameScene.npcs.elementAt(i);
                    if (actor instanceof Monster)
                    {
                        Monster monster = (Monster) actor;
                        if (groupId == monster.template.enemyId)
                        {
                            monster.dead = value;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                int count = GameScene.npcs.size();
                for (int i = 0; i < count; i++)
                {
                    Actor actor = (Actor) GameScene.npcs.elementAt(i);
                    if (actor instanceof Creature)
                    {
                        Creature creature = (Creature) actor;
                        if (groupId == creature.info.enemyId)
                        {
                            creature.dead = value;
                        }
                    }
                }
                break;
            }
            case 5:
            {
                switch (groupId)
                {
                    case 0:
                    {
                        break;
                    }
                    default:
                    {
                        GameData.setUiFlag(groupId, value);
                        break;
                    }
                }
                break;
            }
            case 6:
            {
                Actor actor = GameScene.findActor(GameScene.monsters, groupId, 0);
                if (actor == null)
                {
                    actor = GameScene.findActor(GameScene.items, groupId, 0);
                }
                if (actor != null)
                {
                    actor.dead = value;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static void clearUpdateFlags()
    {
        GameScene.world.visible = false;
        int monsterCount = GameScene.monsters.size();
        for (int i = 0; i < monsterCount; i++)
        {
            Actor actor = (Actor) GameScene.monsters.elementAt(i);
            actor.visible = false;
        }
        int npcCount = GameScene.npcs.size();
        for (int i = 0; i < npcCount; i++)
        {
            Actor actor = (Actor) GameScene.npcs.elementAt(i);
            actor.visible = false;
        }
    }

    // Runs all queued commands; only the one at index reportIndex reports back to this script.
    private void runPending(int reportIndex)
    {
        int count = this.pending.size();
        for (int i = 0; i < count; i++)
        {
            boolean immediate = (i == reportIndex);
            int[] entry = (int[]) this.pending.elementAt(i);
            switch (entry[0])
            {
                case 2:
                {
                    switch (entry[1])
                    {
                        case 1:
                        {
                            GameScene.enterMenu(entry[3], entry[4], entry[5]);
                            if (immediate)
                            {
                                this.waiting = false;
                            }
                            break;
                        }
                        case 2:
                        {
                            GameCanvas.pendingAction = entry[5];
                            if (immediate)
                            {
                                this.waiting = false;
                            }
                            break;
                        }
                        case 4:
                        {
                            GameLoop.gameScreen.startShake(entry[2]);
                            if (immediate)
                            {
                                this.waiting = false;
                            }
                            break;
                        }
                        case 5:
                        {
                            GameLoop.gameScreen.startFlash(entry[2]);
                            if (immediate)
                            {
                                this.waiting = false;
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                case 4:
                {
                    GameLoop.gameScreen.setTimer(entry[1], this);
                    break;
                }
                case 3:
                {
                    switch (entry[1])
                    {
                        case 1:
                        {
                            GameScene.world.startMapTransition(entry[1], entry[2], entry[3], entry[4], this, immediate);
                            break;
                        }
                        case 2:
                        {
                            switch (entry[5])
                            {
                                case 0:
                                {
                                    GameScene.world.startMapTransition(9, entry[2], entry[3], 0, this, immediate);
                                    break;
                                }
                                case 1:
                                {
                                    GameScene.world.startMapTransition(entry[1], entry[2], entry[3], 0, this, immediate);
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                            break;
                        }
                        case 3:
                        {
                            switch (entry[2])
                            {
                                case 3:
                                {
                                    GameCanvas.pendingAction = entry[3];
                                    if (immediate)
                                    {
                                        this.waiting = false;
                                    }
                                    break;
                                }
                                case 1:
                                {
                                    this.waiting = true;
                                    GameScene.world.startMapTransition(3, entry[3], entry[4], 0, this, immediate);
                                    break;
                                }
                                case 9:
                                {
                                    GameScene.world.startMapTransition(6, 0, 0, 0, this, immediate);
                                    break;
                                }
                                case 7:
                                {
                                    GameScene.world.startMapTransition(5, 0, 0, 0, this, immediate);
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                            break;
                        }
                        case 4:
                        {
                            GameScene.world.startMapTransition(7, 0, 0, 0, this, immediate);
                            break;
                        }
                        case 5:
                        {
                            GameScene.world.startMapTransition(8, 0, 0, 0, this, immediate);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                case 1:
                {
                    MapMarker effect = new MapMarker();
                    effect.sprite = GameData.getSprite((short) entry[2], 0);
                    if (entry[1] == 0)
                    {
                        effect.sprite.play(-1);
                    }
                    else
                    {
                        effect.sprite.play(entry[1]);
                    }
                    effect.pixelWidth = entry[3];
                    effect.pixelX = entry[4];
                    if (immediate)
                    {
                        effect.phase = 0;
                    }
                    else
                    {
                        effect.phase = 1;
                    }
                    effect.owner = this;
                    effect.kind = entry[6];
                    GameScene.triggers.addElement(effect);
                    GameLoop.gameScreen.requestSort(true, effect);
                    break;
                }
                case 0:
                {
                    boolean reverse = (entry[6] != 0);
                    switch (entry[1])
                    {
                        case 1:
                        {
                            GameScene.world.advance(entry[3], entry[4], entry[5], this, immediate, reverse);
                            break;
                        }
                        case 6:
                        {
                            Actor actor = GameScene.findActor(GameScene.monsters, entry[2], 0);
                            if (actor != null)
                            {
                                actor.advance(entry[3], entry[4], entry[5], this, immediate, reverse);
                            }
                            break;
                        }
                        case 2:
                        {
                            Actor actor = GameScene.findActor(GameScene.monsters, entry[2], 1);
                            if (actor != null)
                            {
                                actor.advance(entry[3], entry[4], entry[5], this, immediate, reverse);
                            }
                            break;
                        }
                        case 3:
                        case 4:
                        {
                            Actor actor = GameScene.findActor(GameScene.npcs, entry[2], 2);
                            if (actor != null)
                            {
                                actor.advance(entry[3], entry[4], entry[5], this, immediate, reverse);
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        this.pending.removeAllElements();
    }

    public final void reset()
    {
        this.running = false;
        this.stopped = false;
        this.waiting = false;
        this.pc = 0;
    }

    public final synchronized void step()
    {
        if (this.script == null)
        {
            this.running = false;
            this.stopped = true;
            return;
        }
        if (this.pc >= this.script.length)
        {
            this.pc = 0;
        }
        this.running = true;
        if (this.waiting)
        {
            return;
        }
        if (this.stopped)
        {
            return;
        }

        String line = this.script[this.pc];
        char kind = line.charAt(0);

        switch (kind)
        {
            case 99:
            {
                this.stopped = true;
                return;
            }
            case 0:
            {
                this.pc++;
                return;
            }
            case 1:
            {
                this.pc = line.charAt(1);
                return;
            }
            case 5:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult < 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case '\b':
            case '\n':
            case '\u000b':
            case '\u000e':
            case '\u000f':
            {
                char pivot = line.charAt(1);
                String leftExpr = line.substring(2, pivot + 2);
                String rightExpr = line.substring(pivot + 3);
                int left = evaluate(leftExpr);
                int right = evaluate(rightExpr);
                switch (kind)
                {
                    case '\b':
                    {
                        this.compareResult = left - right;
                        break;
                    }
                    case '\n':
                    {
                        GameScene.cooldowns[0] = left + right;
                        break;
                    }
                    case '\u000b':
                    {
                        GameScene.cooldowns[1] = left - right;
                        if (GameScene.cooldowns[1] < 0)
                        {
                            GameScene.cooldowns[1] = 0;
                        }
                        break;
                    }
                    case '\u000e':
                    {
                        GameScene.cooldowns[2] = left * right;
                        break;
                    }
                    case '\u000f':
                    {
                        GameScene.cooldowns[3] = left / right;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '\t':
            case '\f':
            case '\r':
            {
                char pivot = line.charAt(1);
                String leftExpr = line.substring(2, pivot + 2);
                String rightExpr = line.substring(pivot + 3);
                int right = evaluate(rightExpr);
                char prefix = leftExpr.charAt(0);
                String prefixArgs = leftExpr.substring(1);

                switch (prefix)
                {
                    case 'H':
                    {
                        int property = Integer.parseInt(prefixArgs);
                        switch (kind)
                        {
                            case '\t':
                            {
                                switch (property)
                                {
                                    case 22:
                                    {
                                        GameScene.world.money = right;
                                        break;
                                    }
                                    case 21:
                                    {
                                        GameScene.world.stats.exp = right;
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                break;
                            }
                            case '\f':
                            {
                                switch (property)
                                {
                                    case 22:
                                    {
                                        GameScene.world.money += right;
                                        break;
                                    }
                                    case 21:
                                    {
                                        GameScene.world.gainExp(right);
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                break;
                            }
                            case '\r':
                            {
                                switch (property)
                                {
                                    case 22:
                                    {
                                        GameScene.world.money -= right;
                                        break;
                                    }
                                    case 21:
                                    {
                                        GameScene.world.stats.exp -= right;
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 'A':
                    {
                        int mode = Integer.parseInt(prefixArgs);
                        switch (kind)
                        {
                            case '\r':
                            {
                                GameScene.world.setTitle(0, right);
                                break;
                            }
                            case '\f':
                            {
                                GameScene.world.setTitle(1, right);
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 'E':
                    {
                        String[] pair = Util.split(prefixArgs, "|");
                        if (pair.length == 2)
                        {
                            int itemId = Integer.parseInt(pair[0]);
                            int flag = Integer.parseInt(pair[1]);
                            switch (kind)
                            {
                                case '\f':
                                {
                                    if (itemId >= 440 && itemId <= 445)
                                    {
                                        GameScene.world.exp += right;
                                    }
                                    GameScene.world.addEquipments(itemId, right);
                                    break;
                                }
                                case '\r':
                                {
                                    GameScene.world.removeEquip(1, itemId, right);
                                    break;
                                }
                                case '\t':
                                {
                                    if (right > 0)
                                    {
                                        GameScene.world.addEquipments(itemId, right);
                                    }
                                    else
                                    {
                                        GameScene.world.removeEquip(1, itemId, -right);
                                    }
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 'W':
                    {
                        int itemId = Integer.parseInt(prefixArgs);
                        switch (kind)
                        {
                            case '\r':
                            {
                                GameScene.world.removeItems(2, itemId, right);
                                break;
                            }
                            case '\f':
                            {
                                GameScene.world.addStackable(itemId, right);
                                break;
                            }
                            case '\t':
                            {
                                if (right > 0)
                                {
                                    GameScene.world.addStackable(itemId, right);
                                }
                                else
                                {
                                    GameScene.world.removeItems(2, itemId, -right);
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 'T':
                    {
                        int property = Integer.parseInt(prefixArgs);
                        GameScene.camera.tick = right;
                        break;
                    }
                    case 'V':
                    {
                        int slot = Integer.parseInt(prefixArgs);
                        if (prefix >= 0 && slot < GameScene.counts.length)
                        {
                            switch (kind)
                            {
                                case '\r':
                                {
                                    GameScene.counts[slot] -= right;
                                    break;
                                }
                                case '\f':
                                {
                                    GameScene.counts[slot] += right;
                                    break;
                                }
                                case '\t':
                                {
                                    GameScene.counts[slot] = right;
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 'R':
                    {
                        int slot = Integer.parseInt(prefixArgs);
                        if (prefix >= 0 && slot < GameScene.cooldowns.length)
                        {
                            switch (kind)
                            {
                                case '\r':
                                {
                                    GameScene.cooldowns[slot] -= right;
                                    break;
                                }
                                case '\f':
                                {
                                    GameScene.cooldowns[slot] += right;
                                    break;
                                }
                                case '\t':
                                {
                                    GameScene.cooldowns[slot] = right;
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 'B':
                    {
                        int itemId = Integer.parseInt(prefixArgs);
                        if (prefix >= 0 && itemId > 0)
                        {
                            switch (kind)
                            {
                                case '\t':
                                {
                                    if (GameData.queueOne != null)
                                    {
                                        int count = GameData.queueOne.size();
                                        if (right == 1)
                                        {
                                            boolean exists = false;
                                            for (int i = 0; i < count; i++)
                                            {
                                                int id = ((Integer) GameData.queueOne.elementAt(i)).shortValue();
                                                if (id == itemId)
                                                {
                                                    exists = true;
                                                    break;
                                                }
                                            }
                                            if (!exists)
                                            {
                                                GameData.queueOne.addElement(new Integer(itemId));
                                            }
                                        }
                                        else if (right == 0)
                                        {
                                            for (int i = 0; i < count; i++)
                                            {
                                                int id = ((Integer) GameData.queueOne.elementAt(i)).shortValue();
                                                if (id == itemId)
                                                {
                                                    GameData.queueOne.removeElement(new Integer(itemId));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case 6:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult <= 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case 4:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult > 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case 7:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult >= 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case 3:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult != 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case 2:
            {
                this.jumpTarget = line.charAt(1);
                if (this.compareResult == 0)
                {
                    this.pc = this.jumpTarget;
                    return;
                }
                this.pc++;
                return;
            }
            case '\u0015':
            {
                char alignment = line.charAt(1);
                char style = line.charAt(2);
                String text = line.substring(3);
                GameLoop.gameScreen.showMessage(text, alignment, 1, this);
                this.waiting = true;
                this.pc++;
                return;
            }
            case '\u0017':
            {
                int[] quest = new int[8];
                quest[0] = line.charAt(1);
                quest[1] = line.charAt(2);
                quest[2] = line.charAt(3);
                quest[3] = line.charAt(4);
                quest[4] = line.charAt(5);
                quest[5] = line.charAt(6);
                quest[6] = line.charAt(7);
                quest[7] = line.charAt(8);
                GameScene.effects.addElement(quest);
                GameScene.counts[quest[4]] = 0;
                int questCount = GameData.tasks.length;
                for (int i = 0; i < questCount; i++)
                {
                    if (GameData.tasks[i].id == quest[0])
                    {
                        GameData.tasks[i].flag = 1;
                        GameLoop.gameScreen.setTouch(quest[0], quest[5], quest[6], quest[7]);
                        GameLoop.gameScreen.showMessage(GameData.tasks[i].title, 2, 1, null);
                        this.waiting = true;
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '\u0018':
            {
                char questId = line.charAt(1);
                int activeCount = GameScene.effects.size();
                for (int i = 0; i < activeCount; i++)
                {
                    int[] quest = (int[]) GameScene.effects.elementAt(i);
                    if (quest[0] == questId)
                    {
                        GameScene.effects.removeElement(quest);
                        GameLoop.gameScreen.touchState = 0;
                        break;
                    }
                }
                int questCount = GameData.tasks.length;
                for (int i = 0; i < questCount; i++)
                {
                    if (GameData.tasks[i].id == questId)
                    {
                        GameData.tasks[i].flag = 2;
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '\u001e':
            {
                char objType = line.charAt(1);
                char objId = line.charAt(2);
                char x = line.charAt(3);
                char y = line.charAt(4);
                char facing = line.charAt(5);
                switch (objType)
                {
                    case 1:
                    {
                        if (x > 0 && y > 0)
                        {
                            GameScene.world.pixelWidth = x;
                            GameScene.world.pixelX = y;
                        }
                        switch (facing)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            {
                                GameScene.world.facing = facing;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        GameScene.world.turn(GameScene.world.timer, true);
                        break;
                    }
                    case 2:
                    {
                        setObjectState(GameScene.monsters, objId, x, y, facing, 1);
                        break;
                    }
                    case 3:
                    {
                        Vector enemies = GameScene.filterByCode(GameScene.npcs, objId);
                        if (enemies != null && enemies.size() > 0)
                        {
                            for (int i = 0; i < enemies.size(); i++)
                            {
                                Actor actor = (Actor) enemies.elementAt(i);
                                if (actor != null)
                                {
                                    if (x > 0 && y > 0)
                                    {
                                        actor.pixelWidth = x;
                                        actor.pixelX = y;
                                    }
                                    actor.facing = facing;
                                    actor.turn(-1, true);
                                }
                            }
                            enemies.removeAllElements();
                        }
                        break;
                    }
                    case 4:
                    {
                        setObjectState(GameScene.npcs, objId, x, y, facing, 2);
                        break;
                    }
                    case 6:
                    {
                        setObjectState(GameScene.monsters, objId, x, y, facing, 0);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                GameLoop.gameScreen.requestSort(true, null);
                this.pc++;
                return;
            }
            case ' ':
            {
                char flagType = line.charAt(1);
                char groupId = line.charAt(2);
                setFlag(flagType, groupId, true);
                this.pc++;
                return;
            }
            case '\u001f':
            {
                char flagType = line.charAt(1);
                char groupId = line.charAt(2);
                char count = line.charAt(3);
                if (count != 0)
                {
                    resetGroupFlags(flagType, groupId, count, false);
                }
                else
                {
                    setFlag(flagType, groupId, false);
                }
                this.pc++;
                return;
            }
            case '\'':
            {
                int[] effectData = new int[7];
                for (int i = 0; i < effectData.length; i++)
                {
                    effectData[i] = line.charAt(i + 1);
                }
                this.pending.addElement(effectData);
                this.pc++;
                return;
            }
            case '(':
            {
                this.waiting = true;
                char reportIndex = line.charAt(1);
                runPending(reportIndex);
                this.pc++;
                return;
            }
            case '%':
            {
                char first = line.charAt(1);
                char second = line.charAt(2);
                char third = line.charAt(3);
                clearUpdateFlags();
                GameLoop.gameScreen.startCameraPan(first, second, third, this);
                this.waiting = true;
                this.pc++;
                return;
            }
            case '&':
            {
                char duration = line.charAt(1);
                GameLoop.gameScreen.setTimer(duration, this);
                this.waiting = true;
                this.pc++;
                return;
            }
            case '$':
            {
                GameLoop.gameScreen.previousMapId = GameScene.camera.mapId;
                GameLoop.gameScreen.queuedMapId = line.charAt(1);
                GameLoop.gameScreen.callback = this;
                GameLoop.gameScreen.endMapScript = true;
                this.waiting = true;
                this.pc++;
                return;
            }
            case '.':
            {
                char mode = line.charAt(1);
                switch (mode)
                {
                    case 0:
                    {
                        GameScene.world.moveSpeed = 0;
                        GameScene.world.flyMode = 0;
                        GameScene.world.turn(-1, true);
                        break;
                    }
                    case 1:
                    {
                        GameScene.world.moveSpeed = 6;
                        GameScene.world.flyMode = 1;
                        GameScene.world.turn(-1, true);
                        break;
                    }
                    case 2:
                    {
                        GameScene.world.moveSpeed = 40;
                        GameScene.world.flyMode = 2;
                        GameScene.world.turn(-1, true);
                        break;
                    }
                    case 4:
                    {
                        GameScene.world.locked = false;
                        break;
                    }
                    case 3:
                    {
                        GameScene.world.locked = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '/':
            {
                char objType = line.charAt(1);
                char objId = line.charAt(2);
                char state = line.charAt(3);
                char facing = line.charAt(4);
                char loops = line.charAt(5);
                char nextState = line.charAt(6);
                if (loops <= 0)
                {
                    nextState = 0;
                }
                switch (objType)
                {
                    case 1:
                    {
                        GameScene.world.strike(state, facing, loops, nextState);
                        break;
                    }
                    case 2:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, objId, 1);
                        if (actor != null)
                        {
                            actor.strike(state, facing, loops, nextState);
                        }
                        break;
                    }
                    case 4:
                    {
                        Actor actor = GameScene.findActor(GameScene.npcs, objId, 2);
                        if (actor != null)
                        {
                            actor.strike(state, facing, loops, nextState);
                        }
                        break;
                    }
                    case 3:
                    {
                        Vector enemies = GameScene.filterByCode(GameScene.npcs, objId);
                        if (enemies != null && enemies.size() > 0)
                        {
                            for (int i = 0; i < enemies.size(); i++)
                            {
                                Actor actor = (Actor) enemies.elementAt(i);
                                if (actor != null)
                                {
                                    actor.strike(state, facing, loops, nextState);
                                }
                            }
                            enemies.removeAllElements();
                        }
                        break;
                    }
                    case 6:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, objId, 0);
                        if (actor != null)
                        {
                            actor.strike(state, facing, loops, nextState);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '!':
            {
                char sceneId = line.charAt(1);
                char spawnId = line.charAt(2);
                char x = line.charAt(3);
                char y = line.charAt(4);
                char facing = line.charAt(5);
                Npc npc = new Npc(spawnId);
                npc.pixelWidth = x;
                npc.pixelX = y;
                npc.facing = facing;
                npc.kind = 99;
                GameScene.camera.objectCount++;
                npc.eventId = GameScene.camera.objectCount;
                GameScene.monsters.addElement(npc);
                GameLoop.gameScreen.requestSort(true, npc);
                this.pc++;
                return;
            }
            case '\u0014':
            {
                char objectType = line.charAt(1);
                char targetX = line.charAt(2);
                char targetY = line.charAt(3);
                char direction = line.charAt(4);
                char align = line.charAt(5);
                char style = line.charAt(6);
                String text = line.substring(7);
                GameLoop.gameScreen.showTip(objectType, targetX, targetY, direction, text, this);
                this.waiting = true;
                this.pc++;
                return;
            }
            case '*':
            {
                char effectId = line.charAt(1);
                char spriteId = line.charAt(2);
                char x = line.charAt(3);
                char y = line.charAt(4);
                char phase = line.charAt(5);
                MapMarker effect = new MapMarker();
                effect.sprite = GameData.getSprite((short) spriteId, 1);
                if (effectId == 0)
                {
                    effect.sprite.advance(-1, -1);
                }
                else
                {
                    effect.sprite.advance(effectId, -1);
                }
                effect.pixelWidth = x;
                effect.pixelX = y;
                effect.phase = phase;
                effect.owner = this;
                effect.kind = line.charAt(6);
                GameScene.triggers.addElement(effect);
                if (effect.kind == 0)
                {
                    GameScene.drawables.addElement(effect);
                    GameLoop.gameScreen.rebuildList = true;
                    GameLoop.gameScreen.requestSort(true, null);
                }
                if (phase == 0)
                {
                    this.waiting = true;
                }
                this.pc++;
                return;
            }
            case ',':
            {
                char fadeKind = line.charAt(1);
                char targetLevel = line.charAt(2);
                switch (fadeKind)
                {
                    case 5:
                    {
                        GameLoop.gameScreen.startFade(targetLevel, this, 1);
                        this.waiting = true;
                        break;
                    }
                    case 4:
                    {
                        GameLoop.gameScreen.startFadeOut(targetLevel, this, 1);
                        this.waiting = true;
                        break;
                    }
                    case 3:
                    {
                        GameLoop.gameScreen.startFade(targetLevel, this, 99);
                        this.waiting = true;
                        break;
                    }
                    case 2:
                    {
                        GameLoop.gameScreen.startFadeOut(targetLevel, this, 99);
                        this.waiting = true;
                        break;
                    }
                    case 1:
                    {
                        GameLoop.gameScreen.startFade(targetLevel, this, 0);
                        this.waiting = true;
                        break;
                    }
                    case 0:
                    {
                        GameLoop.gameScreen.startFadeOut(targetLevel, this, 0);
                        this.waiting = true;
                        break;
                    }
                    case 99:
                    {
                        GameLoop.gameScreen.startFade(targetLevel, this, 100);
                        this.waiting = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '#':
            {
                char mode = line.charAt(1);
                char targetId = line.charAt(2);
                char imageId = line.charAt(3);
                switch (mode)
                {
                    case 1:
                    {
                        GameScene.world.setImage(imageId);
                        break;
                    }
                    case 2:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, targetId, 1);
                        if (actor != null)
                        {
                            actor.setImage(imageId);
                        }
                        break;
                    }
                    case 6:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, targetId, 0);
                        if (actor != null)
                        {
                            actor.setImage(imageId);
                        }
                        break;
                    }
                    case 4:
                    {
                        Actor actor = GameScene.findActor(GameScene.npcs, targetId, 2);
                        if (actor != null)
                        {
                            actor.setImage(imageId);
                        }
                        break;
                    }
                    case 3:
                    {
                        Vector enemies = GameScene.filterByCode(GameScene.npcs, targetId);
                        if (enemies != null && enemies.size() > 0)
                        {
                            for (int i = 0; i < enemies.size(); i++)
                            {
                                Actor actor = (Actor) enemies.elementAt(i);
                                if (actor != null)
                                {
                                    actor.setImage(imageId);
                                }
                            }
                            enemies.removeAllElements();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '+':
            {
                char featureId = line.charAt(1);
                int mode = line.charAt(2);
                switch (featureId)
                {
                    case 0:
                    {
                        GameScene.world.applyEffect(mode);
                        break;
                    }
                    case 999:
                    {
                        GameLoop.setScreen(31);
                        GameCanvas.inputEnabled = true;
                        this.stopped = true;
                        GameLoop.gameScreen.sceneDone = false;
                        break;
                    }
                    case 1000:
                    {
                        boolean hidden = (mode == 0);
                        GameLoop.gameScreen.hudHidden = hidden;
                        GameScene.setLayoutsHidden(hidden);
                        break;
                    }
                    case 1001:
                    {
                        switch (mode)
                        {
                            case 2:
                            {
                                GameLoop.setScreen(36);
                                this.waiting = true;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 1002:
                    {
                        switch (mode)
                        {
                            case 0:
                            {
                                HeroPlayer.showingEffect = true;
                                break;
                            }
                            case 1:
                            {
                                HeroPlayer.showingEffect = false;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 1003:
                    {
                        switch (mode)
                        {
                            case 100:
                            {
                                mode = (HeroPlayer.currentTitle != null) ? HeroPlayer.currentTitle.typeId : mode;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        GameScene.world.refreshSprites(mode);
                        break;
                    }
                    default:
                    {
                        Npc item = (Npc) GameScene.findActor(GameScene.items, featureId, 0);
                        if (item != null)
                        {
                            switch (mode)
                            {
                                case 0:
                                {
                                    item.locked = true;
                                    break;
                                }
                                default:
                                {
                                    item.locked = false;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '-':
            {
                char mode = line.charAt(1);
                char targetId = line.charAt(2);
                switch (mode)
                {
                    case 3:
                    {
                        GameData.removeEquipItem(targetId);
                        break;
                    }
                    case 2:
                    {
                        GameData.removeGoodsDef(targetId);
                        break;
                    }
                    case 1:
                    {
                        GameData.removeEquipDef(targetId);
                        break;
                    }
                    case 5:
                    {
                        GameScene.fireTriggers(targetId);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '1':
            {
                char mode = line.charAt(1);
                switch (mode)
                {
                    case 1:
                    {
                        GameCanvas.inputEnabled = true;
                        GameCanvas.scriptInputMode = 0;
                        break;
                    }
                    case 0:
                    {
                        GameCanvas.inputEnabled = false;
                        break;
                    }
                    default:
                    {
                        GameCanvas.scriptInputMode = mode;
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '5':
            case ')':
            {
                boolean reverse = false;
                char objType = line.charAt(1);
                char objId = line.charAt(2);
                char targetX = line.charAt(3);
                char targetY = line.charAt(4);
                char facing = line.charAt(5);
                switch (kind)
                {
                    case '5':
                    {
                        reverse = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                switch (objType)
                {
                    case 1:
                    {
                        GameScene.world.advance(targetX, targetY, facing, this, true, reverse);
                        break;
                    }
                    case 2:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, objId, 1);
                        if (actor != null)
                        {
                            actor.advance(targetX, targetY, facing, this, true, reverse);
                        }
                        break;
                    }
                    case 4:
                    case 3:
                    {
                        Actor actor = GameScene.findActor(GameScene.npcs, objId, 2);
                        if (actor != null)
                        {
                            actor.advance(targetX, targetY, facing, this, true, reverse);
                        }
                        break;
                    }
                    case 6:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, objId, 0);
                        if (actor != null)
                        {
                            actor.advance(targetX, targetY, facing, this, true, reverse);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.waiting = true;
                this.pc++;
                return;
            }
            case '0':
            {
                char objType = line.charAt(1);
                char targetId = line.charAt(2);
                char solidFlag = line.charAt(3);
                switch (objType)
                {
                    case 3:
                    {
                        int count = GameScene.npcs.size();
                        for (int i = 0; i < count; i++)
                        {
                            Actor actor = (Actor) GameScene.npcs.elementAt(i);
                            if (actor instanceof Monster)
                            {
                                Monster monster = (Monster) actor;
                                if (monster.id == targetId)
                                {
                                    monster.solid = (solidFlag != 0);
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        Actor actor = GameScene.findActor(GameScene.npcs, targetId, 2);
                        if (actor != null && actor instanceof Creature)
                        {
                            actor.solid = (solidFlag != 0);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '"':
            {
                char objType = line.charAt(1);
                char targetId = line.charAt(2);
                switch (objType)
                {
                    case 6:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, targetId, 0);
                        if (actor != null)
                        {
                            GameScene.monsters.removeElement(actor);
                            GameScene.drawables.removeElement(actor);
                            actor.release();
                            GameLoop.gameScreen.interrupted = true;
                        }
                        break;
                    }
                    case 2:
                    {
                        Actor actor = GameScene.findActor(GameScene.monsters, targetId, 1);
                        if (actor != null)
                        {
                            GameScene.monsters.removeElement(actor);
                            GameScene.drawables.removeElement(actor);
                            actor.release();
                            GameLoop.gameScreen.interrupted = true;
                        }
                        break;
                    }
                    case 4:
                    {
                        Actor actor = GameScene.findActor(GameScene.npcs, targetId, 2);
                        if (actor != null)
                        {
                            GameScene.npcs.removeElement(actor);
                            GameScene.drawables.removeElement(actor);
                            actor.release();
                            GameLoop.gameScreen.interrupted = true;
                        }
                        break;
                    }
                    case 3:
                    {
                        Vector enemies = GameScene.filterByCode(GameScene.npcs, targetId);
                        if (enemies != null && enemies.size() > 0)
                        {
                            for (int i = 0; i < enemies.size(); i++)
                            {
                                Actor actor = (Actor) enemies.elementAt(i);
                                GameScene.npcs.removeElement(actor);
                                GameScene.drawables.removeElement(actor);
                                actor.release();
                            }
                            enemies.removeAllElements();
                            GameLoop.gameScreen.interrupted = true;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                this.pc++;
                return;
            }
            case '4':
            {
                char duration = line.charAt(1);
                this.waiting = true;
                this.pc++;
                return;
            }
            default:
            {
                break;
            }
        }
    }
}
