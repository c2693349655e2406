package unnamed;

public final class GameEvent {
    public boolean finished;
    public boolean useDefaults;
    int kind;
    int giverLevel;
    int giverId;
    int giverTaskIndex;
    int[] params;
    String text;
    String title;
    int progress;
    int counter;
    int limit;
    private int countedKind;
    private int triggerLevel;
    private int triggerLayer;
    private int returnAction;
    int itemType;
    int itemId;
    int itemCount;
    int textIndex;
    int targetLevel;
    int targetId;
    int targetTaskIndex;

    /**
     * The record is 13 signed bytes at offset: kind, giverLevel, giverId, giverTaskIndex, a
     * finished flag, then 8 params. params[3] picks the text and params[5..7] the target.
     */
    public final void load(byte[] data, int offset) {
        this.kind = data[offset];
        this.giverLevel = data[offset + 1];
        this.giverId = data[offset + 2];
        this.giverTaskIndex = data[offset + 3];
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
        this.targetLevel = this.params[5];
        this.targetId = this.params[6];
        this.targetTaskIndex = this.params[7];
        // A target id of 0 makes the giver (giverLevel, giverId, giverTaskIndex) the target.
        if (this.targetId == 0) {
            this.useDefaults = true;
            this.targetLevel = this.giverLevel;
            this.targetId = this.giverId;
            this.targetTaskIndex = this.giverTaskIndex;
        }
        this.setup(null);
        // The world entry is cast to PatrolSprite, so it must be one.
        if (this.targetLevel == this.giverLevel && this.giverLevel == GameScene.currentLevelId) {
            PatrolSprite actor = (PatrolSprite)Sprite.sharedInstance.world.getActor(this.targetId);
            actor.questActive = true;
        }
    }

    public GameEvent() {
    }

    /**
     * Here the title and text come from strings[1] and strings[0], giverId from the actor's layer,
     * and giverTaskIndex from its goal's block index.
     */
    public GameEvent(int kind, String[] strings, int[] params, int level, PatrolSprite actor) {
        this.kind = kind;
        this.giverLevel = level;
        this.giverId = actor.layerIndex;
        ScriptRunner goal = actor.getTask();
        this.giverTaskIndex = goal.index;
        this.title = strings[1];
        this.text = strings[0];
        this.params = params;
        this.textIndex = this.params[3];
        this.targetLevel = this.params[5];
        this.targetId = this.params[6];
        this.targetTaskIndex = this.params[7];
        if (this.targetId == 0) {
            this.useDefaults = true;
            this.targetLevel = this.giverLevel;
            this.targetId = this.giverId;
            this.targetTaskIndex = this.giverTaskIndex;
        }
        this.setup(actor);
        // Unlike load, this check does not require giverLevel to be the current level.
        if (this.targetLevel == GameScene.currentLevelId) {
            PatrolSprite target = (PatrolSprite)actor.world.getActor(this.targetId);
            target.questActive = true;
        }
    }

    /**
     * Reads params by kind: 0 is an item threshold, 1 a level trigger, 3 a counter, and 4 finishes
     * at once. Kinds 0 and 4 mark the target when it is on the current level.
     */
    private void setup(PatrolSprite actor) {
        PatrolSprite target;
        switch (this.kind) {
            case 0: {
                this.itemType = this.params[0];
                this.itemId = this.params[1];
                this.itemCount = this.params[2];
                int count = Sprite.sharedInstance.countItem(this.itemType, this.itemId);
                // Reaching itemCount finishes the event and caps progress at itemCount; below it,
                // progress is the current count.
                if (count >= this.itemCount) {
                    this.finished = true;
                    this.progress = this.itemCount;
                    if (this.targetLevel == GameScene.currentLevelId) {
                        target = (PatrolSprite)Sprite.sharedInstance.world.getActor(this.targetId);
                        target.questFinished = true;
                    }
                    return;
                }
                this.progress = count;
                return;
            }
            case 1: {
                this.triggerLevel = this.params[0];
                this.triggerLayer = this.params[1];
                this.returnAction = this.params[2];
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                this.counter = this.params[0];
                this.limit = this.params[1];
                this.countedKind = this.params[2];
                return;
            }
            case 4: {
                if (actor != null) {
                    actor.clearFlags();
                }
                this.finished = true;
                if (this.targetLevel == GameScene.currentLevelId) {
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
     * equals countedKind, capped at limit; reaching the limit finishes it and marks the finished
     * givers. Counting still returns true after finishing.
     */
    public final boolean update(Sprite sprite) {
        if (this.isCounter()) {
            if (sprite.kind == this.countedKind) {
                ++this.counter;
                if (this.counter > this.limit) {
                    this.counter = this.limit;
                }
                if (this.counter == this.limit) {
                    this.finished = true;
                    Sprite.sharedInstance.markFinishedGivers(GameScene.currentLevelId);
                }
                return true;
            }
        } else {
            // Kind 1 finishes when a sprite on layer triggerLayer is seen on level triggerLevel,
            // requesting a fade and storing returnAction as the action to return with.
            if (this.kind == 1 && this.triggerLevel == GameScene.currentLevelId && sprite.layerIndex == this.triggerLayer) {
                GameScene.fadeRequested = true;
                this.finished = true;
                GameScene.returnAction = this.returnAction;
                return true;
            }
        }
        return false;
    }

    public final boolean isCollect() {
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
