package unnamed;

public final class GameEvent {
    public boolean finished;
    public boolean useDefaults;
    int kind;
    int startX;
    int startY;
    int groupId;
    int[] params;
    String text;
    String title;
    int progress;
    int counter;
    int limit;
    private int counterStep;
    private int triggerKind;
    private int triggerA;
    private int triggerB;
    int argA;
    int argB;
    int argC;
    int textIndex;
    int targetKind;
    int targetId;
    int targetParam;

    /**
     * The record is 13 signed bytes at offset: kind, startX, startY, groupId, a finished flag,
     * then 8 params. params[3] picks the text and params[5..7] the target.
     */
    public final void load(byte[] data, int offset) {
        this.kind = data[offset];
        this.startX = data[offset + 1];
        this.startY = data[offset + 2];
        this.groupId = data[offset + 3];
        this.finished = data[offset + 4] != 0;
        this.params = new int[8];
        int i = 0;
        while (i < this.params.length) {
            this.params[i] = data[offset + 5 + i];
            ++i;
        }
        this.textIndex = this.params[3];
        // Text indices below 29 come from string table 6, higher ones from table 11 shifted by 29;
        // e.g. 31 is row 2 of table 11. Column 0 is the title, column 1 the text.
        if (this.textIndex < 29) {
            StringTable.getInstance().load("/res/string.bin", 6);
            String[][] strings = StringTable.readStringTable();
            this.title = strings[this.textIndex][0];
            this.text = strings[this.textIndex][1];
        } else {
            StringTable.getInstance().load("/res/string.bin", 11);
            String[][] strings = StringTable.readStringTable();
            this.title = strings[this.textIndex - 29][0];
            this.text = strings[this.textIndex - 29][1];
        }
        this.targetKind = this.params[5];
        this.targetId = this.params[6];
        this.targetParam = this.params[7];
        // A target id of 0 makes the event's own start (startX, startY, groupId) the target.
        if (this.targetId == 0) {
            this.useDefaults = true;
            this.targetKind = this.startX;
            this.targetId = this.startY;
            this.targetParam = this.groupId;
        }
        this.setup(null);
        // The world entry is cast to PatrolSprite, so it must be one.
        if (this.targetKind == this.startX && this.startX == GameScene.currentLevelId) {
            PatrolSprite actor = (PatrolSprite)Sprite.sharedInstance.world.getActor(this.targetId);
            actor.questActive = true;
        }
    }

    public GameEvent() {
    }

    /**
     * Here the title and text come from strings[1] and strings[0], startY from the actor's layer,
     * and groupId from its goal's block index.
     */
    public GameEvent(int kind, String[] strings, int[] params, int startX, PatrolSprite actor) {
        this.kind = kind;
        this.startX = startX;
        this.startY = actor.layerIndex;
        ScriptRunner goal = actor.getTask();
        this.groupId = goal.index;
        this.title = strings[1];
        this.text = strings[0];
        this.params = params;
        this.textIndex = this.params[3];
        this.targetKind = this.params[5];
        this.targetId = this.params[6];
        this.targetParam = this.params[7];
        if (this.targetId == 0) {
            this.useDefaults = true;
            this.targetKind = this.startX;
            this.targetId = this.startY;
            this.targetParam = this.groupId;
        }
        this.setup(actor);
        // Unlike load, this check does not require startX to be the current level.
        if (this.targetKind == GameScene.currentLevelId) {
            PatrolSprite target = (PatrolSprite)actor.world.getActor(this.targetId);
            target.questActive = true;
        }
    }

    /**
     * Reads params by kind: 0 is a cell threshold, 1 a level trigger, 3 a counter, and 4 finishes
     * at once. Kinds 0 and 4 mark the target when it is on the current level.
     */
    private void setup(PatrolSprite actor) {
        PatrolSprite target;
        switch (this.kind) {
            case 0: {
                this.argA = this.params[0];
                this.argB = this.params[1];
                this.argC = this.params[2];
                int cellValue = Sprite.sharedInstance.countItem(this.argA, this.argB);
                // Reaching argC finishes the event and caps progress at argC; below it, progress
                // is the current cell value.
                if (cellValue >= this.argC) {
                    this.finished = true;
                    this.progress = this.argC;
                    if (this.targetKind == GameScene.currentLevelId) {
                        target = (PatrolSprite)Sprite.sharedInstance.world.getActor(this.targetId);
                        target.questFinished = true;
                    }
                    return;
                }
                this.progress = cellValue;
                return;
            }
            case 1: {
                this.triggerKind = this.params[0];
                this.triggerA = this.params[1];
                this.triggerB = this.params[2];
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                this.counter = this.params[0];
                this.limit = this.params[1];
                this.counterStep = this.params[2];
                return;
            }
            case 4: {
                if (actor != null) {
                    actor.clearFlags();
                }
                this.finished = true;
                if (this.targetKind == GameScene.currentLevelId) {
                    target = (PatrolSprite)Sprite.sharedInstance.world.getActor(this.targetId);
                    target.questFinished = true;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Returns true when the sprite counts toward this event. A counter counts sprites whose kind
     * equals counterStep, capped at limit; reaching the limit finishes it and refreshes the menu
     * labels. Counting still returns true after finishing.
     */
    public final boolean update(Sprite sprite) {
        if (this.isCounter()) {
            if (sprite.kind == this.counterStep) {
                ++this.counter;
                if (this.counter > this.limit) {
                    this.counter = this.limit;
                }
                if (this.counter == this.limit) {
                    this.finished = true;
                    Sprite.sharedInstance.setMenuLabels(GameScene.currentLevelId);
                }
                return true;
            }
        } else {
            boolean flag = this.kind == 1;
            // Kind 1 finishes when a sprite on layer triggerA is seen on level triggerKind,
            // requesting a fade and storing triggerB as the return slot.
            if (flag && this.triggerKind == GameScene.currentLevelId && sprite.layerIndex == this.triggerA) {
                GameScene.fadeRequested = true;
                this.finished = true;
                GameScene.returnSlot = this.triggerB;
                return true;
            }
        }
        return false;
    }

    public final boolean isInstant() {
        if (this.kind == 0) {
            return true;
        }
        return false;
    }

    public final boolean isCounter() {
        if (this.kind == 3) {
            return true;
        }
        return false;
    }
}
