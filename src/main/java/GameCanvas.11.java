import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    int screenWidth2 = 240;
    public PlayerData player = new PlayerData();
    public BattleUnit[] monsters = new BattleUnit[5];
    int one = 1;
    int zero = 0;
    Image[] dialogImages2 = new Image[12];
    Image[] cloudImages = new Image[13];
    Image[] imgIcons = new Image[3];
    Image[] effectImages3 = new Image[20];
    int period = 2000;
    int counter;
    int cursorIndex;
    int frameDelay;
    int currentScene;
    int loopIndex;
    int baseY;
    int cameraX;
    int activeSide;
    int cursorRow;
    int gold = 0;
    int targetUnit;
    int targetIndex;
    int lastRound = 0;
    int roundCount = 0;
    int[][] dataBuffer = new int[2][7];
    int bonusPoints;
    int slotCount;
    int chosenEntry;
    int cooldown = -1;
    int selectedIndex = -1;
    int gridOffset;
    int groupBSum;
    int stage;
    int tally;
    int battleType;
    public int handleEventKeys;
    public int nextState;
    int[] flags = new int[601];
    int tick;
    int phase;
    int step;
    int offset;
    int delay;
    int[] itemCounts;
    final int[] baseValues;
    int cursor;
    int[] cellValues;
    int[] tileValues;
    int[][] grid;
    int caseCount;
    int menuIndex;
    int mode;

    public class BattleUnit {
        int maxHp;
        int level;
        int height;
        int state;
        int frameIndex;
        int defense;
        int direction;
        int speed;
        int kind;
        int target;
        int timer;
        int cost;
        int delay;
        int duration;
        int bonus;
        int steps;
        int type;
        int attack;
        int action;
        int[] stats = new int[2];
        int[] slots = new int[3];
        int[] origin = new int[2];
        int[] equipment = new int[2];
        int gold;
        int life;
        int attackPower;
        int n;
        int sprite;
    }

    void processBattleKey(int key) {
        try {
            // Input is ignored while the hero is in the timed states 9 to 13 and 16.
            // processAutoHero drives those states itself and ends them when their timers expire.
            if (player.stateId == 16 || player.stateId == 12 || player.stateId == 13 || 
                player.stateId == 10 || player.stateId == 11 || player.stateId == 9) {
                return;
            }

            // Only key 0 is acted on. It advances whichever skill or dialogue chain the hero is
            // in, and every other key falls through with no effect.
            switch (key) {

                case 0:
                    // Each chained step moves to the next state id and usually sets a new pose.
                    // Steps that finish a chain return to idle state 0 with pose 0, and
                    // setStepIndex records which chain was completed.
                    switch (player.stateId) {
                        case 20:
                            setState(21);
                            pushState(2);
                            break;
                        case 21:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(22);
                            break;
                        case 22:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(0);
                            pushState(0);
                            // Returning to idle hands activeSide back to zero. Chain starts in
                            // processBattleEvent set it to one.
                            activeSide = zero;
                            break;
                        case 23:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(24);
                            pushState(17);
                            break;
                        case 24:
                            setState(0);
                            pushState(0);
                            setStepIndex(1);
                            break;
                        case 25:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(26);
                            pushState(19);
                            break;
                        case 26:
                            setState(0);
                            pushState(0);
                            setStepIndex(2);
                            break;
                        case 27:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(28);
                            pushState(21);
                            break;
                        case 28:
                            setState(29);
                            break;
                        case 29:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(30);
                            pushState(23);
                            break;
                        case 30:
                            setState(31);
                            break;
                        case 31:
                            setState(20);
                            pushState(2);
                            setStepIndex(3);
                            break;
                        case 32:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(33);
                            pushState(25);
                            break;
                        case 33:
                            setState(0);
                            pushState(0);
                            setStepIndex(4);
                            break;
                        case 34:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(35);
                            pushState(27);
                            break;
                        case 35:
                            setState(36);
                            pushState(27);
                            break;
                        case 36:
                            setState(0);
                            pushState(0);
                            setStepIndex(5);
                            break;
                        case 37:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(38);
                            pushState(25);
                            break;
                        case 38:
                            setState(39);
                            break;
                        case 39:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(40);
                            pushState(27);
                            break;
                        case 40:
                            setState(41);
                            break;
                        case 41:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(42);
                            pushState(21);
                            break;
                        case 42:
                            setState(43);
                            break;
                        case 43:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(44);
                            pushState(23);
                            break;
                        case 44:
                            setState(45);
                            break;
                        case 45:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(46);
                            pushState(17);
                            break;
                        case 46:
                            setState(47);
                            break;
                        case 47:
                            setState(0);
                            pushState(0);
                            setStepIndex(6);
                            break;
                        case 48:
                            setState(49);
                            break;
                        case 49:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(0);
                            pushState(0);
                            break;
                        case 50:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(51);
                            pushState(29);
                            break;
                        case 51:
                            setState(0);
                            pushState(0);
                            setStepIndex(7);
                            break;
                        case 52:
                            setState(53);
                            break;
                        case 53:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.defense = 0;
                            setState(0);
                            pushState(0);
                            break;
                        case 54:
                            setState(55);
                            break;
                        case 55:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.defense = 0;
                            setState(0);
                            pushState(0);
                            break;
                        case 56:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(57);
                            pushState(17);
                            break;
                        case 57:
                            setState(0);
                            pushState(0);
                            setStepIndex(8);
                            break;
                        case 58:
                            setState(59);
                            break;
                        case 59:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(0);
                            pushState(0);
                            break;
                        case 60:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(61);
                            pushState(29);
                            break;
                        case 61:
                            setState(0);
                            pushState(0);
                            setStepIndex(9);
                            break;
                        case 62:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(63);
                            pushState(17);
                            break;
                        case 63:
                            setState(0);
                            pushState(0);
                            setStepIndex(10);
                            break;
                        case 64:
                            setState(65);
                            break;
                        case 65:
                            setState(66);
                            break;
                        case 66:
                            setState(67);
                            break;
                        case 67:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.defense = 0;
                            setState(68);
                            pushState(33);
                            break;
                        case 68:
                            setState(0);
                            pushState(0);
                            setStepIndex(11);
                            break;
                        case 69:
                            // From 69 this is always 70, the first of the targeting states.
                            setState(player.stateId + 1);
                            break;
                        case 70:
                        // Leaving a targeting state restores the target unit's pose and frame to
                        // 0. Unlike the cancel path in processBattleEvent, targetUnit is not
                        // cleared to -1 here.
                        case 72:
                        case 74:
                        case 76:
                            setState(21);
                            pushState(2);
                            setUnitPose(0, targetUnit);
                            setUnitFrame(0, targetUnit);
                            break;
                        case 71:
                        case 73:
                        // These are the states reached after a target was confirmed. The unit is
                        // held in pose 32, frame 7, while the hero steps to the next targeting
                        // state.
                        case 75:
                            setUnitPose(32, targetUnit);
                            setUnitFrame(7, targetUnit);
                            setState(player.stateId + 1);
                            break;
                        case 77:
                            setState(76);
                            pushState(17);
                            break;
                        case 78:
                            caseCount = 12;
                            if (player.stateId == 0) {
                                setState(14);
                                pushState(12);
                                break;
                            }
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setState(0);
                            pushState(0);
                            break;
                        case 79:
                            setState(80);
                            pushState(29);
                            activeSide = zero;
                            break;
                        case 80:
                            setState(81);
                            activeSide = zero;
                            break;
                        case 81:
                            setState(21);
                            pushState(2);
                            activeSide = zero;
                            break;
                        // Any other state only clears the anchors, caseCount and activeSide. The
                        // state id and pose are left as they are.
                        default:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            caseCount = 0;
                            activeSide = zero;
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any runtime error during key handling is swallowed, so one bad key leaves the battle
            // state as it was at the point of failure.
            System.out.println("battlekeyproc error");
        }
    }

    void processBattleEvent(int event) {
        try {
            if (player.stateId == 16 || player.stateId == 12 || player.stateId == 13 || 
                player.stateId == 10 || player.stateId == 11 || player.stateId == 9) {
                return;
            }

            // Negative codes are device arrow and soft keys. Each one is paired with its keypad
            // digit: 50, 52, 54 and 56 are Canvas KEY_NUM2, 4, 6 and 8 (up, left, right, down), 42
            // is KEY_STAR, and 48 to 57 are KEY_NUM0 to KEY_NUM9.
            switch (event) {
                case -7:
                    // The current scene and baseY are copied out before showScene(22) replaces the
                    // scene.
                    nextState = currentScene;
                    handleEventKeys = baseY;
                    showScene(22);
                    playSequence(dialogImages2, 2, "txt", 2, 2);
                    return;

                case -5:
                case 51:
                case 53:
                    // The specific chain states are tested first. Only after none of them match
                    // does the generic start below apply.
                    if (player.stateId == 24) {
                        setState(25);
                        return;
                    }
                    if (player.stateId == 26) {
                        setState(27);
                        clearActions();
                        activeSide = one;
                        return;
                    }
                    if (player.stateId == 5 || player.stateId == 6) {
                        setState(48);
                        return;
                    }
                    if (player.stateId == 49) {
                        setState(50);
                        return;
                    }
                    if (player.stateId == 59) {
                        setState(60);
                        return;
                    }
                    if (player.stateId == 53) {
                        setState(54);
                        return;
                    }
                    // A fresh chain, state 23, can only start from idle (0), walking (1) or
                    // resting (14, 15).
                    if (player.stateId > 1 && player.stateId != 14 && player.stateId != 15) {
                        return;
                    }
                    setState(23);
                    return;

                case -4:
                case 54:
                    cursorRow = 0;
                    // Direction 1 moves right and facing 0 means facing right. Pressing right
                    // again while already walking right switches to dash state 5.
                    if (player.stateId == 1 && player.direction == 1) {
                        setState(5);
                        return;
                    }
                    if (player.stateId == 26) {
                        // In state 26, pressing the direction already faced goes to 58. Pressing
                        // the other direction turns the hero and drops back to idle.
                        if (player.facing == 0) {
                            setState(58);
                            return;
                        }
                        setState(0);
                        pushState(0);
                        player.direction = 1;
                        player.facing = 0;
                        return;
                    }
                    if (player.stateId == 70 || player.stateId == 72 || player.stateId == 74) {
                        // While targeting, the right key confirms only when facing is 1. Pressing
                        // it while facing 0 cancels back to state 21.
                        if (player.facing == 1) {
                            if (targetUnit != -1) {
                                setState(player.stateId + 1);
                                prepareCells();
                                selectUnit(targetUnit);
                                updateStatus();
                                setUnitPose(32, targetUnit);
                                setUnitFrame(7, targetUnit);
                                // stateId has already been advanced, so 70 plays effect 4 (via
                                // 71), 72 plays effect 4 (via 73) and 74 plays effect 3 (via 75).
                                if (player.stateId == 71) {
                                    playEffect(4);
                                    return;
                                }
                                if (player.stateId == 73) {
                                    playEffect(4);
                                    return;
                                }
                                if (player.stateId == 75) {
                                    playEffect(3);
                                    return;
                                }
                            }
                            return;
                        }
                        setState(21);
                        pushState(2);
                        // targetUnit -1 means no unit is selected, so there is nothing to restore.
                        if (targetUnit != -1) {
                            setUnitPose(0, targetUnit);
                            setUnitFrame(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    if (player.stateId == 76) {
                        if (player.facing == 1) {
                            if (targetUnit != -1) {
                                setState(player.stateId + 1);
                                // The target's maxHp is set from the camera offset. For example,
                                // cameraX 100 gives -100 here, while the left key gives -100 + 240
                                // = 140.
                                monsters[targetUnit].maxHp = -cameraX;
                                setUnitPose(32, targetUnit);
                                setUnitFrame(7, targetUnit);
                                playEffect(1);
                            }
                            return;
                        }
                        setState(21);
                        pushState(2);
                        if (targetUnit != -1) {
                            setUnitPose(0, targetUnit);
                            setUnitFrame(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    setState(1);
                    player.direction = 1;
                    player.facing = 0;
                    return;

                case -3:
                case 52:
                    cursorRow = 0;
                    // Direction 3 moves left and facing 1 means facing left. This mirrors the
                    // right-key case with facing values swapped.
                    if (player.stateId == 1 && player.direction == 3) {
                        setState(5);
                        return;
                    }
                    if (player.stateId == 26) {
                        if (player.facing == 1) {
                            setState(58);
                            return;
                        }
                        setState(0);
                        pushState(0);
                        player.direction = 3;
                        player.facing = 1;
                        return;
                    }
                    if (player.stateId == 70 || player.stateId == 72 || player.stateId == 74) {
                        if (player.facing == 0) {
                            if (targetUnit != -1) {
                                setState(player.stateId + 1);
                                prepareCells();
                                selectUnit(targetUnit);
                                updateStatus();
                                setUnitPose(32, targetUnit);
                                setUnitFrame(7, targetUnit);
                                if (player.stateId == 71) {
                                    playEffect(4);
                                    return;
                                }
                                if (player.stateId == 73) {
                                    playEffect(4);
                                    return;
                                }
                                if (player.stateId == 75) {
                                    playEffect(3);
                                    return;
                                }
                            }
                            return;
                        }
                        setState(21);
                        pushState(2);
                        if (targetUnit != -1) {
                            setUnitPose(0, targetUnit);
                            setUnitFrame(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    if (player.stateId == 76) {
                        if (player.facing == 0) {
                            if (targetUnit != -1) {
                                setState(player.stateId + 1);
                                monsters[targetUnit].maxHp = -cameraX + screenWidth2;
                                setUnitPose(32, targetUnit);
                                setUnitFrame(7, targetUnit);
                                playEffect(1);
                            }
                            return;
                        }
                        setState(21);
                        pushState(2);
                        if (targetUnit != -1) {
                            setUnitPose(0, targetUnit);
                            setUnitFrame(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    setState(1);
                    player.direction = 3;
                    player.facing = 1;
                    return;

                case -2:
                case 56:
                    cursorRow = 0;
                    // A second down press while walking down triggers the single 15-pixel step of
                    // state 8 instead of continuing the walk.
                    if (player.stateId == 1 && player.direction == 2) {
                        setState(8);
                        return;
                    }
                    setState(1);
                    player.direction = 2;
                    return;

                case -1:
                case 50:
                    cursorRow = 0;
                    // A second up press while walking up triggers the single 15-pixel step of
                    // state 7.
                    if (player.stateId == 1 && player.direction == 0) {
                        setState(7);
                        return;
                    }
                    setState(1);
                    player.direction = 0;
                    return;

                case 42:
                    // The star key toggles rest: from idle or walking it enters state 14, and from
                    // any other state it returns to idle.
                    if (player.stateId <= 1) {
                        setState(14);
                        return;
                    }
                    setState(0);
                    pushState(0);
                    return;

                case 48:
                    // The roll is only available in scene 2 and needs a chosen entry. chosenEntry
                    // -1 means nothing is chosen, and the key does nothing.
                    if (currentScene != 2) {
                        break;
                    }
                    lastRound = 0;
                    roundCount = 0;
                    bonusPoints = 0;
                    if (chosenEntry != -1) {
                        // The cost is paid out of player.level, which resting in states 14 and 15
                        // refills.
                        if (player.level >= getCost()) {
                            frameDelay = 110;
                            player.level -= getCost();
                            lastRound = 0;
                            roundCount = 0;
                            bonusPoints = 0;
                            slotCount = 3;
                            // At least 3 slots are rolled, and flags[252] can raise that number.
                            // slotCount must not exceed 7, the row length of dataBuffer.
                            if (flags[252] > 3) {
                                slotCount = flags[252];
                            }
                            setRandSeed();
                            loopIndex = 0;
                            // Row 0 gets a fresh roll per slot and row 1 is reset to -1 for each
                            // slot used.
                            while (loopIndex < slotCount) {
                                dataBuffer[0][loopIndex] = rollRange(0, 4);
                                dataBuffer[1][loopIndex] = -1;
                                loopIndex++;
                            }
                            showScene(3);
                            playSequence(cloudImages, 0, "ddr", 0, 10);
                            return;
                        }
                        // If player.level is below the cost, the only effect is cooldown = 5, and
                        // nothing is spent.
                        cooldown = 5;
                    }
                    return;

                case 49:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    // Using an item always ends the current action and returns the hero to idle
                    // first.
                    setState(0);
                    pushState(0);
                    // flags[167], flags[168] and flags[169] hold the counts for item slots 0, 1
                    // and 2. Slot 0 is only used while its count is above zero.
                    if (flags[167 + itemSlot] > 0 || itemSlot != 0) {
                        flags[167 + itemSlot]--;
                        if (itemSlot == 0) {
                            useItemCounts();
                            gridOffset = 3;
                        } else if (itemSlot == 1) {
                            // Slot 1 restores 30% of maxMp, capped at maxMp. Multiplying before
                            // dividing keeps small values: maxMp 7 gives 21 / 10 = 2, where 7 / 10
                            // * 3 would give 0.
                            player.mp += player.maxMp * 3 / 10;
                            if (player.mp > player.maxMp) {
                                player.mp = player.maxMp;
                            }
                            gridOffset = 3;
                        } else if (itemSlot == 2) {
                            player.mp = player.maxMp;
                            gridOffset = 3;
                        }

                        // slot used up: move to the next slot that still has items, or none
                        if (flags[167 + itemSlot] == 0) {
                            // The search tries the next slot, then the one after that, wrapping
                            // modulo 3. For example, from slot 2 it checks 0, then 1.
                            if (flags[167 + (itemSlot + 1) % 3] != 0) {
                                itemSlot = (itemSlot + 1) % 3;
                            } else if (flags[167 + (itemSlot + 2) % 3] != 0) {
                                itemSlot = (itemSlot + 2) % 3;
                            } else {
                                itemSlot = -1;
                            }
                            // Recovery data is saved only when a slot runs out, not on every use.
                            saveRecovery();
                        }
                    }
                    return;

                case 55:
                    // Key 7 starts the alternate chains. As with fire, the specific states are
                    // checked before the generic start from idle, walking or resting.
                    if (player.stateId == 33) {
                        setState(34);
                        clearActions();
                        activeSide = one;
                        return;
                    }
                    if (player.stateId == 26) {
                        setState(37);
                        clearActions();
                        activeSide = one;
                        return;
                    }
                    if (player.stateId == 5 || player.stateId == 6) {
                        setState(52);
                        return;
                    }
                    if (player.stateId == 53) {
                        setState(56);
                        return;
                    }
                    if (player.stateId == 55) {
                        setState(64);
                        clearActions();
                        activeSide = one;
                        return;
                    }
                    if (player.stateId == 59) {
                        setState(62);
                        return;
                    }
                    if (player.stateId > 1 && player.stateId != 14 && player.stateId != 15) {
                        return;
                    }
                    setState(32);
                    return;

                case 57:
                    // Key 9 opens state 69 when getPhaseCode() equals one. Otherwise it moves to
                    // state 79 and clears targetIndex to -1.
                    if (getPhaseCode() == one) {
                        setState(69);
                        setUnitPose(31, targetUnit);
                        setUnitFrame(9, targetUnit);
                        updateStatus();
                        playEffect(5);
                        return;
                    }
                    setState(79);
                    activeSide = one;
                    targetIndex = -1;
                    return;

                default:
                    return;
            }
            return;
        } catch (Exception e) {
            // This message is the same text as processBattleKey's, so the log alone does not show
            // which handler failed.
            System.out.println("battlekeyproc error");
            return;
        }
    }

    void processAutoHero() {
        try {
            // This runs once per tick and advances the hero's current state by one frame.
            switch (player.stateId) {
                case 0:
                    // Idle alternates between poses 0 and 1 on each tick.
                    if (player.pose == 0) {
                        pushState(1);
                    } else {
                        pushState(0);
                    }
                    break;

                case 1:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    // A walk step covers 3 pixels vertically or 7 pixels horizontally per tick.
                    // Directions are 0 up, 1 right, 2 down and 3 left.
                    if (player.direction == 0) {
                        player.posY -= 3;
                    } else if (player.direction == 1) {
                        player.posX += 7;
                    } else if (player.direction == 2) {
                        player.posY += 3;
                    } else if (player.direction == 3) {
                        player.posX -= 7;
                    }

                    // Walk poses advance by one per tick. A pose of 6 is replaced straight away by
                    // 2, so after the first pass the cycle runs 2 to 5.
                    pushState(player.pose + 1);
                    if (player.pose > 5) {
                        pushState(2);
                    }
                    break;

                case 5:
                case 6:
                case 48:
                case 52:
                    if (player.direction == 0) {
                        // The anchor records where the dash began. It is not overwritten when the
                        // previous pose was 2 or 3.
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorY = player.posY;
                        }
                        player.posY -= 15;
                    } else if (player.direction == 1) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorX = player.posX;
                        }
                        player.posX += 15;
                    } else if (player.direction == 2) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorY = player.posY;
                        }
                        player.posY += 15;
                    } else if (player.direction == 3) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorX = player.posX;
                        }
                        player.posX -= 15;
                    }

                    // Dash poses alternate between 6 and 7, and the dash moves 15 pixels per tick.
                    // This state never ends the dash by itself.
                    if (player.pose == 6) {
                        pushState(7);
                    } else {
                        pushState(6);
                    }
                    break;

                case 7:
                    // A single 15-pixel hop up, followed by an immediate return to idle.
                    player.posY -= 15;
                    setState(0);
                    pushState(6);
                    break;

                case 8:
                    player.posY += 15;
                    setState(0);
                    pushState(6);
                    break;

                case 9:
                    // recoverTime -1 means no recovery is pending. Any value of 0 or more sends
                    // the hero into recovery state 16.
                    if (player.recoverTime > -1) {
                        setState(16);
                        pushState(14);
                    } else {
                        setState(0);
                        pushState(0);
                        player.defense = 0;
                        player.anchorX = 0;
                        player.anchorY = 0;
                        activeSide = zero;
                    }
                    break;

                case 10:
                    setState(11);
                    pushState(9);
                    // The timer starts at 20, so state 11 lasts 21 ticks before it reaches -1.
                    player.timer = 20;
                    player.defense = 0;
                    player.anchorX = 0;
                    player.anchorY = 0;
                    setHoldTime(20);
                    break;

                case 11:
                    // The sleep pose and the "zzz" sequence start only on the first tick, while
                    // the timer still equals its starting value of 20.
                    if (player.timer == 20) {
                        pushState(10);
                        playSequence(imgIcons, 0, "zzz", 0, 2);
                        setHoldTime(15);
                    }
                    if (--player.timer < 0) {
                        stopSequence(imgIcons, 0, 2);
                        setState(0);
                        pushState(0);
                    }
                    break;

                case 12:
                    setState(13);
                    pushState(9);
                    player.timer = 20;
                    setHoldTime(20);
                    // Defeat empties both mp and level before progress is saved, so the saved
                    // state already reflects the loss.
                    player.mp = 0;
                    player.level = 0;
                    player.anchorX = 0;
                    player.anchorY = 0;
                    saveProgress();
                    break;

                case 13:
                    if (player.timer == 20) {
                        pushState(10);
                        playSequence(imgIcons, 0, "zzz", 0, 2);
                        setHoldTime(15);
                    }
                    if (--player.timer < 0) {
                        stopSequence(imgIcons, 0, 2);
                        // battleType chooses the follow-up scene: 0 leads to scene 18 and 1 leads
                        // to scene 25. Any other value leaves the hero in state 13 after the timer
                        // runs out.
                        if (battleType == 0) {
                            showScene(18);
                            setEvent(1, 1, 323, 5, zero);
                        } else if (battleType == 1) {
                            showScene(25);
                            setEvent(1, cursorIndex, 257, 5, one);
                        }
                    }
                    break;

                case 14:
                case 15:
                    if (player.pose == 12) {
                        pushState(13);
                    } else {
                        pushState(12);
                    }
                    // Every 4th tick of rest adds goldBonus to level. For example, goldBonus 5
                    // adds 5 per 4 ticks.
                    player.regenTick++;
                    if (player.regenTick >= 4) {
                        player.regenTick = 0;
                        player.level += player.goldBonus;
                    }
                    // Resting ends by itself once level reaches maxLevel, and any excess is
                    // trimmed to the cap.
                    if (player.level >= player.maxLevel) {
                        player.level = player.maxLevel;
                        setState(0);
                        pushState(0);
                    }
                    break;

                case 16:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    if (player.pose == 14) {
                        pushState(15);
                    } else {
                        pushState(14);
                    }
                    // When the countdown passes below zero it is reset to -1, which marks that no
                    // recovery is pending for state 9.
                    if (--player.recoverTime < 0) {
                        player.recoverTime = -1;
                        setState(0);
                        pushState(0);
                        activeSide = zero;
                    }
                    break;

                case 17:
                    setState(18);
                    pushState(11);
                    break;

                case 18:
                    setState(19);
                    pushState(11);
                    // A timer of 5 gives 6 ticks in state 19 before it drops below zero.
                    player.timer = 5;
                    break;

                case 19:
                    // Unlike state 11, this restarts the pose and the sequence on every tick.
                    pushState(10);
                    playSequence(imgIcons, 0, "zzz", 0, 2);
                    if (--player.timer < 0) {
                        stopSequence(imgIcons, 0, 2);
                        setState(0);
                        pushState(0);
                    }
                    break;

                case 23:
                    pushState(16);
                    setWaitTime(10);
                    setSkillParams(4, 0);
                    break;

                case 25:
                    pushState(18);
                    setWaitTime(10);
                    setSkillParams(3, 0);
                    break;

                case 27:
                    pushState(20);
                    setWaitTime(10);
                    setSkillParams(3, 0);
                    break;

                case 29:
                    pushState(22);
                    setWaitTime(10);
                    setSkillParams(2, 1);
                    break;

                case 32:
                    pushState(24);
                    setWaitTime(15);
                    setSkillParams(3, 0);
                    break;

                case 34:
                    pushState(26);
                    setWaitTime(15);
                    setSkillParams(3, 1);
                    break;

                case 37:
                    pushState(24);
                    setWaitTime(15);
                    setSkillParams(3, 0);
                    break;

                case 39:
                    pushState(26);
                    setWaitTime(15);
                    setSkillParams(3, 0);
                    break;

                case 41:
                    pushState(20);
                    setWaitTime(10);
                    setSkillParams(2, 0);
                    break;

                case 43:
                    pushState(22);
                    setWaitTime(10);
                    setSkillParams(2, 0);
                    break;

                case 45:
                    pushState(16);
                    setWaitTime(20);
                    setSkillParams(1, 1);
                    break;

                case 50:
                    pushState(28);
                    setSkillParams(2, 2);
                    setWaitTime(30);
                    break;

                case 56:
                    pushState(16);
                    setSkillParams(1, 1);
                    setWaitTime(70);
                    break;

                case 60:
                    pushState(28);
                    setSkillParams(1, 2);
                    setWaitTime(30);
                    break;

                case 62:
                    pushState(16);
                    setSkillParams(0, 1);
                    setWaitTime(70);
                    break;

                case 64:
                    pushState(30);
                    player.anchorY = 0;
                    // In the 64 to 67 chain, each step first copies the previous step's defense
                    // into anchorY. Defense then takes the values -20, -30, -30 and finally 0.
                    player.defense = -20;
                    setSkillParams(0, 2);
                    setWaitTime(30);
                    break;

                case 65:
                    pushState(30);
                    setWaitTime(20);
                    prepareCells();
                    setSkillParams(0, 2);
                    player.anchorY = player.defense;
                    player.defense = -30;
                    break;

                case 66:
                    pushState(30);
                    prepareCells();
                    setWaitTime(5);
                    player.anchorY = player.defense;
                    player.defense = -30;
                    break;

                case 67:
                    pushState(32);
                    setSkillParams(2, 1);
                    setWaitTime(5);
                    player.anchorY = player.defense;
                    player.defense = 0;
                    break;

                case 69:
                    pushState(29);
                    setWaitTime(0);
                    break;

                case 71:
                    pushState(31);
                    setWaitTime(0);
                    break;

                case 73:
                    pushState(31);
                    setWaitTime(0);
                    break;

                case 75:
                    pushState(31);
                    setWaitTime(0);
                    break;

                case 77:
                    pushState(16);
                    setWaitTime(10);
                    break;

                case 79:
                    pushState(28);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("auto Heroproc error");
        }
    }

    /**
     * Only the state id changes here. The pose is set separately through pushState, which is why
     * callers usually call both.
     */
    void setState(int state) {
        player.stateId = state;
    }

    // remembers the current pose before switching to the new one
    void pushState(int value) {
        // previousPose is read by the dash code to decide whether to record a new anchor.
        player.previousPose = player.pose;
        player.pose = value;
    }

    class Cell {
        int count;
        int frame;
        int dirY;
        int offsetX;
        int total;
    }

}
