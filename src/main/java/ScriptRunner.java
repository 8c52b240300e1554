/*
 * Loads trigger events for one map phase, matches them against the leader's area, and runs each
 * event's script one row at a time. loadEvents fills the event table, and triggerAt and
 * findManualEvent test areas against it. start locks the runner and resets per-script state;
 * update hands rows to executeCommand, which changes shared game state and then calls advance or
 * leaves the row pending until advance is called from outside. Checks record pass or fail in
 * conditionState, advance folds that into lastCondition, and braces push it onto conditionStack to
 * gate later rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner
{
    /**
     * True from start until stop; while set, no new event can start, and area matching returns
     * nothing.
     */
    public boolean locked;
    /**
     * Events for the loaded phase, shared events first; stays null when the file has neither
     * section or no event has an area.
     */
    private ScriptTask[] events;
    /**
     * Auto event whose area the leader was last found in. A match equal to this one is not run
     * again, so standing still inside an area does not retrigger it.
     */
    private ScriptTask activeEvent;
    /**
     * Result of the latest findAutoEvent call, compared with activeEvent to tell entering a new
     * area from staying in the same one.
     */
    private ScriptTask matchedEvent;
    /**
     * Set by the teleport command. While set, triggerAt marks the event under the landing spot as
     * active without running it; it clears once the leader stands in no auto area.
     */
    public boolean teleported;
    /**
     * Set with manualEvent by findManualEvent: the first enabled, non-auto, unfinished event whose
     * area meets the probe area.
     */
    public boolean hasManualEvent;
    public ScriptTask manualEvent;
    /**
     * Compared against the option row's token; this class only clears it in start.
     */
    public String selectedOption;
    /**
     * Result code tested by the battle-outcome checks (2, 0 and 1); start resets it to -1, so all
     * three checks fail until it is set elsewhere.
     */
    public byte battleResult;
    /**
     * Lines still allowed to run without waiting after a chain command. update takes one off
     * before each new line runs, and advance(1) only steps forward while it is still above zero.
     */
    public short chainCount;
    /**
     * Outcome of the most recent completed check, copied from conditionState by advance; read by
     * "{" and by the command that continues only when it is true.
     */
    public boolean lastCondition;
    /**
     * Row of currentEvent.script to run next.
     */
    public short scriptIndex;
    public ScriptTask currentEvent;
    /**
     * Highest row already executed in the current script. update runs a row only when scriptIndex
     * is above it, so a row that did not advance is not run again on later frames.
     */
    public short lastIndex = -1;
    /**
     * While set, update returns early until pauseDuration milliseconds have passed since
     * pauseStartTime.
     */
    private boolean paused;
    private long pauseStartTime;
    private short pauseDuration;
    // set while the script is inside a /* ... */ block
    public boolean inComment;
    // conditions pushed by "{" and popped by "}"
    public boolean[] conditionStack;
    /**
     * Set when a script starts a battle through the branch that also passes the rest of the row to
     * startBattleWith; this class never clears it.
     */
    public boolean mustLose;
    /**
     * Set before handing a battle row to startBattleWith, like mustLose; this class never clears
     * it.
     */
    public boolean storyBattle;

    /**
     * Grows the stack by one slot and puts the condition on top; a null stack becomes a
     * one-element array. Pushing true, false gives [true, false].
     */
    private void pushCondition(final boolean condition) {
        if (this.conditionStack == null) {
            this.conditionStack = new boolean[1];
        }
        else {
            final boolean[] newStack = new boolean[this.conditionStack.length + 1];
            System.arraycopy(this.conditionStack, 0, newStack, 0, this.conditionStack.length);
            this.conditionStack = newStack;
        }
        this.conditionStack[this.conditionStack.length - 1] = condition;
    }

    /**
     * Drops the top entry; removing the last one sets the stack back to null, and popping a null
     * stack does nothing, so an extra "}" is harmless.
     */
    private void popCondition() {
        if (this.conditionStack != null) {
            if (this.conditionStack.length > 1) {
                final boolean[] newStack = new boolean[this.conditionStack.length - 1];
                System.arraycopy(this.conditionStack, 0, newStack, 0, newStack.length);
                this.conditionStack = newStack;
            }
            else {
                this.conditionStack = null;
            }
        }
    }

    /**
     * True only when every pushed condition is true, so a false at any depth blocks all nested
     * rows. An empty (null) stack counts as true.
     */
    private boolean allConditionsMet() {
        if (this.conditionStack != null) {
            boolean all = true;
            for (int i = 0; i < this.conditionStack.length; ++i) {
                if (!this.conditionStack[i]) {
                    all = false;
                }
            }
            return all;
        }
        return true;
    }

    /**
     * Reads the event file and builds events from the shared "phaseAll:" section followed by the
     * "phase<N>:" section. Each section lists "eventAmount" and blocks named event1: to eventNEnd,
     * read in order.
     */
    public final void loadEvents(final String path, final int phase) {
        // Clearing first means that if neither section is found, the previous map's events are not
        // kept.
        this.events = null;
        String content = AssetUtils.readTextFile(path);
        String phaseStr = null;
        String allStr = null;
        allStr = AssetUtils.extractSection(content, "phaseAll:", "phaseAllEnd");
        phaseStr = AssetUtils.extractSection(content, new StringBuffer().append("phase").append(phase).append(":").toString(), new StringBuffer().append("phase").append(phase).append("End").toString());
        // Either section alone is enough; a phase with only shared events still gets them.
        if (phaseStr != null || allStr != null) {
            final Vector list = new Vector();
            // Shared events come first, so when areas overlap, findAutoEvent and findManualEvent
            // favour a shared event over a phase one.
            final short allCnt = AssetUtils.getConfigShort(allStr, "eventAmount");
            for (int i = 0; i < allCnt; ++i) {
                final String evt = AssetUtils.extractSection(allStr, new StringBuffer().append("event").append(i + 1).append(":").toString(), new StringBuffer().append("event").append(i + 1).append("End").toString());
                final short id = AssetUtils.getConfigShort(evt, "id");
                final byte type = AssetUtils.getConfigByte(evt, "type");
                final String name = AssetUtils.getConfigValue(evt, "name");
                final short[] area = AssetUtils.getConfigShorts(evt, "area");
                final boolean auto = AssetUtils.getConfigBoolean(evt, "auto");
                final boolean loop = AssetUtils.getConfigBoolean(evt, "loop");
                final boolean enable = AssetUtils.getConfigBoolean(evt, "enable");
                final String[][] script = AssetUtils.readSectionStringRows(evt, "script:", "scriptEnd", null);
                // Events without an area are dropped, because area matching and drawing index
                // area[0..3] directly.
                if (area != null) {
                    final ScriptTask st = new ScriptTask();
                    st.id = id;
                    st.type = type;
                    st.name = name;
                    st.area = area;
                    st.auto = auto;
                    st.loop = loop;
                    st.enable = enable;
                    st.script = script;
                    list.addElement(st);
                }
            }
            // Phase-specific events use the same block layout, numbered again from event1 within
            // their own section.
            final short cnt = AssetUtils.getConfigShort(phaseStr, "eventAmount");
            for (int j = 0; j < cnt; ++j) {
                final String evt = AssetUtils.extractSection(phaseStr, new StringBuffer().append("event").append(j + 1).append(":").toString(), new StringBuffer().append("event").append(j + 1).append("End").toString());
                final short id = AssetUtils.getConfigShort(evt, "id");
                final byte type = AssetUtils.getConfigByte(evt, "type");
                final String name = AssetUtils.getConfigValue(evt, "name");
                final short[] area = AssetUtils.getConfigShorts(evt, "area");
                final boolean auto = AssetUtils.getConfigBoolean(evt, "auto");
                final boolean loop = AssetUtils.getConfigBoolean(evt, "loop");
                final boolean enable = AssetUtils.getConfigBoolean(evt, "enable");
                final String[][] script = AssetUtils.readSectionStringRows(evt, "script:", "scriptEnd", null);
                if (area != null) {
                    final ScriptTask st = new ScriptTask();
                    st.id = id;
                    st.type = type;
                    st.name = name;
                    st.area = area;
                    st.auto = auto;
                    st.loop = loop;
                    st.enable = enable;
                    st.script = script;
                    list.addElement(st);
                }
            }
            // events is only replaced when at least one event was kept; otherwise it stays null
            // from the first line.
            if (list.size() > 0) {
                this.events = new ScriptTask[list.size()];
                list.copyInto(this.events);
            }
        }
    }

    /**
     * Called with the leader's area to start the first matching auto event. Nothing happens while
     * a script runs or the leader ignores events. Staying in the same area does not rerun its
     * event, and leaving every area clears activeEvent so the event can fire again on re-entry
     * unless it was recorded as finished.
     */
    public final void triggerAt(final short[] area) {
        if (this.locked) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex] == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        this.matchedEvent = this.findAutoEvent(area);
        if (this.matchedEvent != null) {
            // After a teleport the landing event is made active before the checks below, so both
            // branches see it as already running and skip it. For example, landing on event 7's
            // area sets activeEvent to 7, and the "!=" test then fails.
            if (this.teleported) {
                this.activeEvent = this.matchedEvent;
            }
            // First area entered after standing in none.
            if (this.activeEvent == null) {
                this.activeEvent = this.matchedEvent;
                if (this.activeEvent.auto) {
                    if (Config.debug) {
                        System.out.println(new StringBuffer().append("\u6267\u884c\u4e8b\u4ef6:").append(this.activeEvent.name).toString());
                    }
                    if (this.activeEvent.enable) {
                        this.runIfAuto(this.activeEvent);
                    }
                }
            }
            else if (this.activeEvent != this.matchedEvent) {
                this.activeEvent = null;
                this.activeEvent = this.matchedEvent;
                if (this.activeEvent.auto) {
                    if (Config.debug) {
                        System.out.println(new StringBuffer().append("\u6267\u884c\u4e8b\u4ef6:").append(this.activeEvent.name).toString());
                    }
                    if (this.activeEvent.enable) {
                        this.runIfAuto(this.activeEvent);
                    }
                }
            }
        }
        else {
            this.activeEvent = null;
            if (this.teleported) {
                this.teleported = false;
            }
        }
    }

    /**
     * Returns the first event in table order whose area intersects the given rectangle and that is
     * enabled, auto and not yet recorded as finished, or null. Both areas are read as x, y, width,
     * height for rectsIntersect.
     */
    private ScriptTask findAutoEvent(final short[] area) {
        if (this.locked) {
            return null;
        }
        if (area == null) {
            return null;
        }
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (AssetUtils.rectsIntersect(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3], area[0], area[1], area[2], area[3]) && this.events[i].enable && this.events[i].auto && !GameData.isEventFinished(this.events[i].id)) {
                return this.events[i];
            }
        }
        return null;
    }

    /**
     * Same area test as findAutoEvent but for events that are not auto. The result is kept in
     * hasManualEvent and manualEvent for the caller to start later, and both are cleared when
     * nothing matches.
     */
    public final void findManualEvent(final short[] area) {
        if (this.locked) {
            return;
        }
        if (area == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        boolean found = false;
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (AssetUtils.rectsIntersect(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3], area[0], area[1], area[2], area[3]) && this.events[i].enable && !this.events[i].auto && !GameData.isEventFinished(this.events[i].id)) {
                found = true;
                this.hasManualEvent = true;
                this.manualEvent = this.events[i];
                break;
            }
        }
        if (!found) {
            this.hasManualEvent = false;
            this.manualEvent = null;
        }
    }

    /**
     * Starts the event only if it is auto, so a manual event passed here never runs; start repeats
     * the locked check.
     */
    private void runIfAuto(final ScriptTask event) {
        if (this.locked) {
            return;
        }
        if (event.auto) {
            this.start(event);
        }
    }

    /**
     * Shows the prompt text at script[startIdx] in a new bubble. The optional next token picks the
     * layout mode, and 0 is used when it is missing. Modes 0 and 1 give a five-line box 20 pixels
     * in from each side, centred vertically. With width 240, height 320 and fontHeight 16 that is
     * 200 by 90 at y = 115. Mode 2 is a single-line strip at y 5. Other modes keep ScrollText's
     * own size.
     */
    private static void showPrompt(final String[] script, final int startIdx) {
        if (script == null) {
            return;
        }
        byte mode = 0;
        if (startIdx + 1 < script.length) {
            mode = Byte.parseByte(script[startIdx + 1]);
        }
        GameCanvas.instance.stageScreen.bubbleText = new ScrollText();
        switch (mode) {
            case 0:
            case 1: {
                GameCanvas.instance.stageScreen.bubbleText.setSize(GameCanvas.instance.width - 40, 5 * AssetUtils.fontHeight + 10);
                GameCanvas.instance.stageScreen.bubbleText.setPosition(20, (GameCanvas.instance.height - GameCanvas.instance.stageScreen.bubbleText.height) / 2);
                break;
            }
            case 2: {
                GameCanvas.instance.stageScreen.bubbleText.setPosition(0, 5);
                // Width is the screen width minus twice the x just set, giving equal margins on
                // both sides.
                GameCanvas.instance.stageScreen.bubbleText.setSize(GameCanvas.instance.width - 2 * GameCanvas.instance.stageScreen.bubbleText.x, AssetUtils.fontHeight + 2);
                break;
            }
        }
        GameCanvas.instance.stageScreen.bubbleText.show(script[startIdx], mode);
        // The command that calls this does not advance, so the script waits here until advance is
        // called from outside.
        GameCanvas.instance.stageScreen.chatActive = true;
    }

    /**
     * Begins running an event's script unless another one holds the lock. It resets the row
     * pointer, the last-run guard, the option and battle result, the chain counters and the
     * pending check. lastCondition starts true, so an opening "{" pushes true. Every role goes
     * back to frame 0. The condition stack and inComment are left as they are.
     */
    public final void start(final ScriptTask event) {
        if (this.locked) {
            return;
        }
        this.locked = true;
        this.currentEvent = event;
        this.scriptIndex = 0;
        this.lastIndex = -1;
        this.selectedOption = null;
        this.battleResult = -1;
        for (int i = 0; i < GameData.roles.length; ++i) {
            GameData.roles[i].setFrame(0);
        }
        this.lastCondition = true;
        this.conditionState = 0;
        this.chainCount = 0;
        this.chainRemaining = 0;
        this.active = true;
    }

    /**
     * Ends the script and releases the lock. The event is recorded as finished by update or by the
     * command that calls this, not here.
     */
    private void stop() {
        this.active = false;
        this.currentEvent = null;
        this.locked = false;
    }

    /**
     * Runs once per frame. Rows are scanned in order, and whenever a row advances scriptIndex to
     * the next row, that row runs in the same pass. So a run of commands that advance at once all
     * finish in one frame, and the pass stops at the first row that waits. For example, rows 0 to
     * 2 that each call advance(0), then a dialog at row 3, all run in one call.
     */
    public final void update() {
        if (!this.active) {
            return;
        }
        if (this.paused) {
            // pauseDuration is in milliseconds: with 500, rows resume on the first frame more than
            // 500 ms after the pause began. The pause row is then stepped past before the scan.
            if (System.currentTimeMillis() - this.pauseStartTime <= this.pauseDuration) {
                return;
            }
            this.paused = false;
            this.advance(0);
        }
        boolean processed = false;
        for (int idx = 0; this.currentEvent != null && this.currentEvent.script != null && idx < this.currentEvent.script.length; ++idx) {
            if (idx == this.scriptIndex) {
                processed = true;
                // Only runs a row the first time it becomes current. A waiting row sits with
                // scriptIndex equal to lastIndex until advance moves it.
                if (this.scriptIndex > this.lastIndex) {
                    this.lastIndex = this.scriptIndex;
                    // Each newly reached row spends one chained step, before the row runs, so
                    // advance(1) inside the row sees the reduced count.
                    if (this.chainCount > 0) {
                        --this.chainCount;
                    }
                    if (!this.inComment) {
                        if (this.currentEvent.script[idx][0].startsWith("/*")) {
                            this.inComment = true;
                            ++this.scriptIndex;
                            continue;
                        }
                        this.executeCommand(this.currentEvent.script[idx], 0);
                    }
                    else {
                        if (this.currentEvent.script[idx][0].startsWith("*/")) {
                            this.inComment = false;
                        }
                        ++this.scriptIndex;
                    }
                }
            }
        }
        // Happens when scriptIndex is past every row or the script is null or empty; stepping once
        // more pushes the index past the end so the check below finishes the event.
        if (!processed) {
            this.advance(0);
        }
        // Past the last row the event counts as done. Only non-looping events with a positive id
        // are recorded, so an event with id 0 or a looping one can trigger again.
        if (this.currentEvent != null && this.scriptIndex > this.currentEvent.script.length - 1) {
            if (!this.currentEvent.loop && this.currentEvent.id > 0) {
                GameData.addEventId(this.currentEvent.id);
            }
            this.stop();
        }
    }

    /**
     * Runs the command named by script[startIdx], with its arguments in the tokens that follow.
     * Most branches call advance when their effect is immediate. Branches that open a battle,
     * dialog choice, shop, story, camera move or similar do not advance, and the script waits
     * there. Check commands set conditionState, and when they pass they run the rest of the row
     * from the token after their arguments, so one row can hold checks followed by an action.
     */
    private void executeCommand(final String[] script, final int startIdx) {
        // "}" is handled before the gate so that closing braces still unwind while a block is
        // being skipped.
        if (script[startIdx].equals("}")) {
            this.popCondition();
            this.advance(0);
            return;
        }
        // Inside a false block every row is skipped. A nested "{" pushes false so that its own "}"
        // pops the matching entry, and the outer block does not close early.
        if (!this.allConditionsMet()) {
            if (script[startIdx].equals("{")) {
                this.pushCondition(false);
            }
            this.advance(0);
            return;
        }
        if (Config.debug) {
            System.out.println(new StringBuffer().append("\u6267\u884c\u4e8b\u4ef6:").append(script[startIdx]).toString());
        }
        // advance(1) waits for the dialog unless a chain is running, in which case the next row
        // starts at once.
        if (script[startIdx].equals("\u5bf9\u8bdd")) {
            GameCanvas.instance.stageScreen.showDialog(script, startIdx + 1);
            this.advance(1);
        }
        else if (script[startIdx].equals("\u6218\u6597")) {
            GameCanvas.instance.stageScreen.startBattleWith(script, startIdx + 1);
        }
        else if (script[startIdx].equals("\u5267\u60c5\u6218\u6597")) {
            this.storyBattle = true;
            GameCanvas.instance.stageScreen.startBattleWith(script, startIdx + 1);
        }
        else if (script[startIdx].equals("\u6e05\u9664BOSS") || script[startIdx].equals("\u6e05\u9664\u654c\u4eba")) {
            // Both variants remove the role given by the next token. The script does not advance
            // here.
            GameCanvas.instance.stageScreen.clearRole(Integer.parseInt(script[startIdx + 1]));
        }
        else if (script[startIdx].equals("\u590d\u6d3b\u89d2\u8272")) {
            GameCanvas.instance.stageScreen.reviveRole(Integer.parseInt(script[startIdx + 1]));
        }
        else if (script[startIdx].equals("\u66f4\u65b0\u9636\u6bb5")) {
            // The new mode is parsed as a byte, so the value must lie in -128..127 or parsing
            // throws.
            GameData.gameMode = Byte.parseByte(script[startIdx + 1]);
            this.advance(0);
        }
        else if (script[startIdx].equals("\u53bb\u9664\u4e8b\u4ef6")) {
            // Records the given event id as finished, so findAutoEvent and findManualEvent stop
            // matching that event.
            GameData.addEventId(Integer.parseInt(script[startIdx + 1]));
            this.advance(0);
        }
        else if (script[startIdx].equals("\u83b7\u53d6\u9053\u5177")) {
            // The count token is optional: with only an id, one unit is given.
            if (startIdx + 2 <= script.length - 1) {
                GameData.addItem(Integer.parseInt(script[startIdx + 1]), Integer.parseInt(script[startIdx + 2]));
            }
            else {
                GameData.addItem(Integer.parseInt(script[startIdx + 1]), 1);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u83b7\u53d6\u6750\u6599")) {
            if (startIdx + 2 <= script.length - 1) {
                GameData.addStuff(Integer.parseInt(script[startIdx + 1]), Integer.parseInt(script[startIdx + 2]));
            }
            else {
                GameData.addStuff(Integer.parseInt(script[startIdx + 1]), 1);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u83b7\u53d6\u88c5\u5907")) {
            // Always gives exactly one, and any further token is ignored.
            GameData.addEquipment(Integer.parseInt(script[startIdx + 1]), 1);
            this.advance(0);
        }
        else if (script[startIdx].equals("\u83b7\u53d6\u6280\u80fd")) {
            if (startIdx + 2 <= script.length - 1) {
                final int id = Integer.parseInt(script[startIdx + 1]);
                final byte skillId = Byte.parseByte(script[startIdx + 2]);
                Walker unit = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, id);
                if (unit == null) {
                    unit = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(id);
                }
                if (unit != null) {
                    GameData.learnSkill(unit, skillId);
                    GameData.syncRoleState(GameData.roles);
                }
            }
            else if (startIdx + 1 <= script.length - 1) {
                final int id = Integer.parseInt(script[startIdx + 1]);
                GameData.learnSkill(GameData.roles[GameData.leaderIndex], id);
                GameData.syncRoleState(GameData.roles);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6263\u9664\u6280\u80fd")) {
            if (startIdx + 2 <= script.length - 1) {
                final int id = Integer.parseInt(script[startIdx + 1]);
                final byte skillId = Byte.parseByte(script[startIdx + 2]);
                Walker unit = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, id);
                if (unit == null) {
                    unit = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(id);
                }
                if (unit != null) {
                    GameData.forgetSkill(unit, skillId);
                    GameData.syncRoleState(GameData.roles);
                }
            }
            else if (startIdx + 1 <= script.length - 1) {
                final int id = Integer.parseInt(script[startIdx + 1]);
                GameData.forgetSkill(GameData.roles[GameData.leaderIndex], id);
                GameData.syncRoleState(GameData.roles);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u63d0\u793a\u4fe1\u606f")) {
            // The prompt text starts at the next token, and the optional mode token follows it.
            showPrompt(script, startIdx + 1);
        }
        else if (script[startIdx].equals("\u5904\u7406\u5931\u8d25")) {
            GameData.healAllRoles();
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6362\u573a\u666f2") || script[startIdx].equals("\u6362\u573a\u666f")) {
            GameCanvas.instance.stageScreen.loading = true;
            GameScene.pendingEntryId = Byte.parseByte(script[startIdx + 2]);
            GameData.currentScene = Byte.parseByte(script[startIdx + 1]);
            GameData.roles[GameData.leaderIndex].passesObstacles = false;
            GameData.roles[GameData.leaderIndex].ignoresEvents = false;
            GameData.roles[GameData.leaderIndex].flying = false;
            if (GameCanvas.instance.stageScreen.transition != null) {
                GameCanvas.instance.stageScreen.playTransition((byte)1);
            }
            else {
                GameCanvas.instance.stageScreen.enterScene();
            }
        }
        else if (script[startIdx].equals("\u77ac\u79fb")) {
            final short tx = Short.parseShort(script[startIdx + 1]);
            final short ty = Short.parseShort(script[startIdx + 2]);
            // Makes triggerAt treat the event under the landing spot as already active instead of
            // running it.
            this.teleported = true;
            for (int i = 0; GameData.roles != null && i < GameData.roles.length; ++i) {
                GameData.roles[i].x = tx;
                if (i == 0) {
                    GameData.roles[i].y = ty;
                }
                else {
                    GameData.roles[i].y = (short)(GameData.roles[i - 1].y - GameData.roles[GameData.leaderIndex].stepSize);
                }
                GameData.roles[i].setDirection(0);
                GameData.roles[GameData.leaderIndex].buildTrail();
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u8f6c\u5411")) {
            GameData.roles[GameData.leaderIndex].setDirection(Integer.parseInt(script[startIdx + 1]));
            this.advance(0);
        }
        else if (script[startIdx].equals("NPC\u8f6c\u5411")) {
            final byte npcId = Byte.parseByte(script[startIdx + 1]);
            final byte dir2 = Byte.parseByte(script[startIdx + 2]);
            Walker unit = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, npcId);
            if (unit == null) {
                unit = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(npcId);
            }
            if (unit != null) {
                unit.setDirection(dir2);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u8d70\u52a8")) {
            int pathType = 0;
            final int direction = Integer.parseInt(script[startIdx + 1]);
            Walker unit = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, 1);
            if (unit == null) {
                unit = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(1);
            }
            if (unit != null) {
                if (Config.debug) {
                    System.out.println(new StringBuffer().append("\u8d70\u52a8").append(unit.delay).toString());
                }
                if (direction < 4) {
                    GameScene.moveSprite(unit, direction, 3, Integer.parseInt(script[startIdx + 2]), 0, 0);
                }
                else {
                    GameScene.moveSprite(unit, direction, 3, Integer.parseInt(script[startIdx + 2]), Integer.parseInt(script[startIdx + 3]), Integer.parseInt(script[startIdx + 4]));
                }
            }
            this.advance(1);
        }
        else if (script[startIdx].equals("\u4eba\u7269\u8d70\u52a8")) {
            final int targetNpc = Integer.parseInt(script[startIdx + 1]);
            final int direction = Integer.parseInt(script[startIdx + 2]);
            Walker unit = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, targetNpc);
            if (unit == null) {
                unit = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(targetNpc);
            }
            if (unit != null) {
                if (Config.debug) {
                    System.out.println(new StringBuffer().append("\u4eba\u7269\u8d70\u52a8").append(unit.delay).toString());
                }
                if (direction < 4) {
                    GameScene.moveSprite(unit, direction, 3, Integer.parseInt(script[startIdx + 3]), 0, 0);
                }
                else {
                    GameScene.moveSprite(unit, direction, 3, Integer.parseInt(script[startIdx + 3]), Integer.parseInt(script[startIdx + 4]), Integer.parseInt(script[startIdx + 5]));
                }
                this.advance(1);
            }
            else {
                if (Config.debug) {
                    System.out.println(new StringBuffer().append("\u573a\u666f\u91cc\u6ca1\u6709\u4eba\u7269").append(targetNpc).toString());
                }
                this.advance(2);
            }
        }
        else if (script[startIdx].equals("\u6218\u6597\u80dc\u5229") || script[startIdx].equals("\u80dc\u5229\u52a8\u4f5c")) {
            if (this.battleResult == 2) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 1 < script.length) {
                    this.executeCommand(script, startIdx + 1);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u6218\u6597\u5931\u8d25") || script[startIdx].equals("\u5931\u8d25\u52a8\u4f5c")) {
            if (this.battleResult == 0) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 1 < script.length) {
                    this.executeCommand(script, startIdx + 1);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u6218\u6597\u9003\u8dd1") || script[startIdx].equals("\u9003\u8dd1\u52a8\u4f5c")) {
            if (this.battleResult == 1) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 1 < script.length) {
                    this.executeCommand(script, startIdx + 1);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u5bf9\u8bdd\u4e2d\u9009\u62e9")) {
            if (GameCanvas.instance.stageScreen.dialog == null) {
                GameCanvas.instance.stageScreen.dialog = new TextDialog();
                GameCanvas.instance.stageScreen.dialog.resetLayout();
            }
            GameCanvas.instance.stageScreen.dialog.optionTexts = new String[script.length - (startIdx + 1)];
            for (int i = startIdx + 1; i < script.length; ++i) {
                GameCanvas.instance.stageScreen.dialog.optionTexts[i - (startIdx + 1)] = script[i];
            }
            GameCanvas.instance.stageScreen.dialog.mode = TextDialog.MODE_OPTIONS;
            GameCanvas.instance.stageScreen.dialogOpen = true;
            GameCanvas.instance.stageScreen.turnNpcToward();
            GameCanvas.instance.stageScreen.dialog.active = true;
        }
        else if (script[startIdx].equals("\u9009\u62e9\u4e86")) {
            if (this.selectedOption != null && this.selectedOption.equals(script[startIdx + 1])) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u52a0\u5165\u4efb\u52a1")) {
            GameData.addTask((short)Byte.parseByte(script[startIdx + 1]));
            this.advance(0);
        }
        else if (script[startIdx].equals("\u79fb\u9664\u4efb\u52a1")) {
            GameData.removeTask((short)Byte.parseByte(script[startIdx + 1]));
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6709\u4efb\u52a1")) {
            if (AssetUtils.containsShort(GameData.tasks, Integer.parseInt(script[startIdx + 1]))) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u65e0\u4efb\u52a1")) {
            if (!AssetUtils.containsShort(GameData.tasks, Integer.parseInt(script[startIdx + 1]))) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u5df2\u53d1\u751f\u4e8b\u4ef6")) {
            final int eid = Integer.parseInt(script[startIdx + 1]);
            if (AssetUtils.containsShort(GameData.finishedEvents, eid)) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u672a\u53d1\u751f\u4e8b\u4ef6")) {
            final int eid = Integer.parseInt(script[startIdx + 1]);
            if (!AssetUtils.containsShort(GameData.finishedEvents, eid)) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u6709\u9053\u5177")) {
            final int itemId = Integer.parseInt(script[startIdx + 1]);
            if (GameData.itemCount(itemId) > 0) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u65e0\u9053\u5177")) {
            final int itemId = Integer.parseInt(script[startIdx + 1]);
            if (GameData.itemCount(itemId) <= 0) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u6709\u6280\u80fd")) {
            int heroIdx = 0;
            final int roleIdx = Integer.parseInt(script[startIdx + 1]);
            final int skillId = Integer.parseInt(script[startIdx + 2]);
            heroIdx = roleIdx - 1;
            boolean hasSkill = false;
            if (GameData.indexOfSkill(GameData.roles[heroIdx].equipment, skillId) >= 0) {
                hasSkill = true;
            }
            if (hasSkill) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 3 < script.length) {
                    this.executeCommand(script, startIdx + 3);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u65e0\u6280\u80fd")) {
            final int roleId2 = Integer.parseInt(script[startIdx + 1]);
            final int skillId2 = Integer.parseInt(script[startIdx + 2]);
            final int equipIdx = GameData.indexOfSkill(GameData.roles[roleId2 - 1].equipment, skillId2);
            if (equipIdx < 0) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 3 < script.length) {
                    this.executeCommand(script, startIdx + 3);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u6263\u9664\u9053\u5177")) {
            if (startIdx + 2 <= script.length - 1) {
                GameData.removeItem(Integer.parseInt(script[startIdx + 1]), Integer.parseInt(script[startIdx + 2]));
            }
            else {
                GameData.removeItem(Integer.parseInt(script[startIdx + 1]), 1);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6263\u9664\u6750\u6599")) {
            if (startIdx + 2 <= script.length - 1) {
                GameData.removeStuff(Integer.parseInt(script[startIdx + 1]), Integer.parseInt(script[startIdx + 2]));
            }
            else {
                GameData.removeStuff(Integer.parseInt(script[startIdx + 1]), 1);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u7ed3\u675f\u4efb\u52a1") || script[startIdx].equals("\u7ed3\u675f\u811a\u672c")) {
            this.stop();
        }
        else if (script[startIdx].equals("\u6e38\u620f\u7ed3\u5c40") || script[startIdx].equals("\u6e38\u620f\u7ed3\u5c402")) {
            Main.self.stopMusic();
            GameCanvas.instance.stageScreen.storyIndex = Byte.parseByte(script[startIdx + 1]);
            if (script[startIdx].equals("\u6e38\u620f\u7ed3\u5c402")) {
                GameCanvas.instance.stageScreen.choiceIndex = 2;
                this.stop();
                GameData.addEventId(Integer.parseInt(script[startIdx + 2]));
            }
            else {
                GameCanvas.instance.stageScreen.choiceIndex = 1;
            }
            GameCanvas.instance.stageScreen.state = 3;
            GameCanvas.instance.stageScreen.loadStory();
        }
        else if (script[startIdx].equals("\u6e38\u620f\u7ed3\u5c401")) {
            Main.self.stopMusic();
            GameCanvas.instance.stageScreen.storyIndex = Byte.parseByte(script[startIdx + 1]);
            GameData.paused = true;
            GameCanvas.instance.stageScreen.loadStory();
            this.advance(0);
        }
        else if (script[startIdx].equals("\u573a\u666f\u6296\u52a8")) {
            GameCanvas.instance.stageScreen.shaking = true;
            this.advance(0);
        }
        else if (script[startIdx].equals("\u573a\u666f\u6296\u52a8\u505c")) {
            GameCanvas.instance.stageScreen.shaking = false;
            this.advance(0);
        }
        else if (script[startIdx].equals("\u52a0\u5165\u961f\u4f0d")) {
            final int roleId3 = Integer.parseInt(script[startIdx + 1]);
            boolean found = false;
            for (int j = 0; j < GameCanvas.instance.stageScreen.sprites.actors.length; ++j) {
                if (GameCanvas.instance.stageScreen.sprites.actors[j] != null && ((UiElement)GameCanvas.instance.stageScreen.sprites.actors[j]).delay == roleId3 && GameCanvas.instance.stageScreen.sprites.actors[j].layer == 1) {
                    found = true;
                    final Walker unit2 = (Walker)GameCanvas.instance.stageScreen.sprites.actors[j];
                    final String teamData = AssetUtils.readTextFile("/bin/team.bin");
                    GameData.loadRoleData(unit2, teamData);
                    GameData.joinTeam(unit2, teamData);
                    unit2.disableAutoPilot();
                    if (unit2.delay == 2 || unit2.delay == 3) {
                        GameData.loadBattleInfo(unit2, AssetUtils.extractSection(teamData, new StringBuffer().append("role").append(unit2.delay).append(":").toString(), new StringBuffer().append("role").append(unit2.delay).append("end").toString()));
                        unit2.statValues[3] = unit2.sumMagic();
                        unit2.statValues[5] = unit2.sumCharisma();
                    }
                    break;
                }
            }
            if (!found) {
                final String teamData = AssetUtils.readTextFile("/bin/team.bin");
                final Walker newRole = GameData.createRole(roleId3, teamData);
                GameData.joinTeam(newRole, teamData);
                GameCanvas.instance.stageScreen.sprites.addActor(newRole);
                if (newRole.delay == 2 || newRole.delay == 3) {
                    GameData.loadBattleInfo(newRole, AssetUtils.extractSection(teamData, new StringBuffer().append("role").append(newRole.delay).append(":").toString(), new StringBuffer().append("role").append(newRole.delay).append("end").toString()));
                }
                newRole.statValues[3] = newRole.sumMagic();
                newRole.statValues[5] = newRole.sumCharisma();
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u79bb\u5f00\u961f\u4f0d")) {
            // Removes the role, then calls clearResources on the stage.
            GameData.removeRole(Integer.parseInt(script[startIdx + 1]));
            GameCanvas.instance.stageScreen.clearResources();
            this.advance(0);
        }
        else if (script[startIdx].equals("\u4e70\u9053\u5177")) {
            GameCanvas.instance.stageScreen.openShop("\u4e70\u9053\u5177", Integer.parseInt(script[startIdx + 1]));
        }
        else if (script[startIdx].equals("\u5356\u9053\u5177")) {
            GameCanvas.instance.stageScreen.openShop("\u5356\u9053\u5177", 0);
        }
        else if (script[startIdx].equals("\u4e70\u88c5\u5907")) {
            GameCanvas.instance.stageScreen.openShop("\u4e70\u88c5\u5907", Integer.parseInt(script[startIdx + 1]));
            GameCanvas.instance.stageScreen.shopEquipRank = 2;
        }
        else if (script[startIdx].equals("\u4e70\u7279\u6b8a\u88c5\u5907")) {
            GameCanvas.instance.stageScreen.openShop("\u4e70\u7279\u6b8a\u88c5\u5907", Integer.parseInt(script[startIdx + 1]));
            GameCanvas.instance.stageScreen.shopEquipRank = (byte)Integer.parseInt(script[startIdx + 2]);
        }
        else if (script[startIdx].equals("\u5356\u88c5\u5907")) {
            GameCanvas.instance.stageScreen.openShop("\u5356\u88c5\u5907", 0);
        }
        else if (script[startIdx].equals("\u5347\u7ea7\u88c5\u5907")) {
            GameCanvas.instance.stageScreen.openUpgrade("\u5347\u7ea7\u88c5\u5907", Integer.parseInt(script[startIdx + 1]));
        }
        else if (script[startIdx].equals("\u6539\u53d8\u5c5e\u6027")) {
            final int npcId2 = Integer.parseInt(script[startIdx + 1]);
            final int attrIdx = Integer.parseInt(script[startIdx + 2]);
            final int delta = Integer.parseInt(script[startIdx + 3]);
            Walker unit2 = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, npcId2);
            if (unit2 == null) {
                unit2 = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(npcId2);
            }
            if (unit2 != null && attrIdx < unit2.statValues.length) {
                unit2.statValues[attrIdx] += delta;
                GameData.syncRoleState(new Walker[] { unit2 });
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u79fb\u9664NPC")) {
            // Only searches layer 1 of the main sprites, so overlay sprites with this id stay.
            final byte npcId3 = Byte.parseByte(script[startIdx + 1]);
            final Walker unit3 = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, npcId3);
            if (unit3 != null) {
                GameCanvas.instance.stageScreen.sprites.removeActor(unit3);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6539\u590d\u6d3b\u70b9")) {
            GameData.liveBackScene = Short.parseShort(script[startIdx + 1]);
            GameData.liveBackPos = Byte.parseByte(script[startIdx + 2]);
            this.advance(0);
        }
        else if (script[startIdx].equals("\u9053\u5177\u6570\u91cf")) {
            final short itemId2 = Short.parseShort(script[startIdx + 1]);
            final String cmp = script[startIdx + 2];
            final int target = Integer.parseInt(script[startIdx + 3]);
            if (cmp.equals("\u5927\u4e8e")) {
                if (GameData.itemCount(itemId2) > target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 4 < script.length) {
                        this.executeCommand(script, startIdx + 4);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            else if (cmp.equals("\u5c0f\u4e8e")) {
                if (GameData.itemCount(itemId2) < target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 4 < script.length) {
                        this.executeCommand(script, startIdx + 4);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6750\u6599\u6570\u91cf")) {
            final short itemId2 = Short.parseShort(script[startIdx + 1]);
            final String cmp = script[startIdx + 2];
            final int target = Integer.parseInt(script[startIdx + 3]);
            if (cmp.equals("\u5927\u4e8e")) {
                if (GameData.stuffCount(itemId2) > target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 4 < script.length) {
                        this.executeCommand(script, startIdx + 4);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            else if (cmp.equals("\u5c0f\u4e8e")) {
                if (GameData.stuffCount(itemId2) < target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 4 < script.length) {
                        this.executeCommand(script, startIdx + 4);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u5224\u65ad\u5c5e\u6027")) {
            final int roleId4 = Integer.parseInt(script[startIdx + 1]);
            final int attrIdx2 = Integer.parseInt(script[startIdx + 2]);
            final String cmp2 = script[startIdx + 3];
            final int threshold = Integer.parseInt(script[startIdx + 4]);
            boolean matched = false;
            if (cmp2.equals("\u5927\u4e8e")) {
                for (int n2 = 0; GameData.savedRoles != null && n2 < GameData.savedRoles.length; ++n2) {
                    if (GameData.savedRoles[n2].roleId == roleId4) {
                        if (GameData.savedRoles[n2].stats[attrIdx2] > threshold) {
                            if (this.conditionState == 0) {
                                this.conditionState = 1;
                            }
                            if (startIdx + 5 < script.length) {
                                this.executeCommand(script, startIdx + 5);
                            }
                            else {
                                this.advance(0);
                            }
                            matched = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!matched) {
                    this.advance(0);
                }
            }
            else if (cmp2.equals("\u5c0f\u4e8e")) {
                for (int n2 = 0; GameData.savedRoles != null && n2 < GameData.savedRoles.length; ++n2) {
                    if (GameData.savedRoles[n2].roleId == roleId4) {
                        if (GameData.savedRoles[n2].stats[attrIdx2] < threshold) {
                            if (this.conditionState == 0) {
                                this.conditionState = 1;
                            }
                            if (startIdx + 5 < script.length) {
                                this.executeCommand(script, startIdx + 5);
                            }
                            else {
                                this.advance(0);
                            }
                            matched = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!matched) {
                    this.advance(0);
                }
            }
            else {
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u64ad\u653e\u52a8\u4f5c")) {
            final int npcId4 = Integer.parseInt(script[startIdx + 1]);
            final int animId = Integer.parseInt(script[startIdx + 2]);
            int waitFrames = 0;
            if (startIdx + 3 < script.length) {
                waitFrames = Integer.parseInt(script[startIdx + 3]);
            }
            Walker unit4 = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, npcId4);
            if (unit4 == null) {
                unit4 = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(npcId4);
            }
            if (unit4 != null) {
                unit4.setFrame(0);
                unit4.sprite.setMode(animId);
                unit4.ranks = waitFrames;
                unit4.playingAction = true;
            }
            return;
        }
        else if (script[startIdx].equals("\u4f11\u606f")) {
            for (int k = 0; k < GameData.roles.length; ++k) {
                GameData.roles[k].statValues[3] = GameData.roles[k].sumMagic();
                GameData.roles[k].statValues[5] = GameData.roles[k].sumCharisma();
            }
            GameData.syncRoleState(GameData.roles);
            GameCanvas.instance.stageScreen.sleepTimer = 20;
            GameCanvas.instance.stageScreen.sleeping = true;
        }
        else if (script[startIdx].equals("\u8f7d\u5165\u4eba\u7269")) {
            final int roleId = Integer.parseInt(script[startIdx + 1]);
            final int roleX = Integer.parseInt(script[startIdx + 2]);
            final int roleY = Integer.parseInt(script[startIdx + 3]);
            final int roleDir = Integer.parseInt(script[startIdx + 4]);
            boolean spawned = false;
            for (int m = 0; m < GameCanvas.instance.stageScreen.sprites.actors.length; ++m) {
                if (GameCanvas.instance.stageScreen.sprites.actors[m] != null && ((UiElement)GameCanvas.instance.stageScreen.sprites.actors[m]).delay == roleId && GameCanvas.instance.stageScreen.sprites.actors[m].layer == 1) {
                    spawned = true;
                    final String teamPath2 = AssetUtils.readTextFile("/bin/team.bin");
                    GameData.loadRoleData((Walker)GameCanvas.instance.stageScreen.sprites.actors[m], teamPath2);
                    ((Walker)GameCanvas.instance.stageScreen.sprites.actors[m]).x = (short)roleX;
                    ((Walker)GameCanvas.instance.stageScreen.sprites.actors[m]).y = (short)roleY;
                    ((Walker)GameCanvas.instance.stageScreen.sprites.actors[m]).setDirection(roleDir);
                    ((Walker)GameCanvas.instance.stageScreen.sprites.actors[m]).disableAutoPilot();
                    break;
                }
            }
            if (!spawned) {
                final String teamPath2 = AssetUtils.readTextFile("/bin/team.bin");
                final Walker spawnedRole = GameData.createRole(roleId, teamPath2);
                GameData.loadRoleData(spawnedRole, teamPath2);
                spawnedRole.x = (short)roleX;
                spawnedRole.y = (short)roleY;
                spawnedRole.setDirection(roleDir);
                spawnedRole.disableAutoPilot();
                GameCanvas.instance.stageScreen.sprites.addActor(spawnedRole);
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6709\u88c5\u5907")) {
            final int targId = Integer.parseInt(script[startIdx + 1]);
            final int eqId = Integer.parseInt(script[startIdx + 2]);
            final byte eqLevel = Byte.parseByte(script[startIdx + 3]);
            boolean hasEquip = false;
            if (GameData.hasEquipment(targId, eqId, eqLevel)) {
                hasEquip = true;
            }
            if (hasEquip) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 4 < script.length) {
                    this.executeCommand(script, startIdx + 4);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u65e0\u88c5\u5907")) {
            final int targId = Integer.parseInt(script[startIdx + 1]);
            final int eqId = Integer.parseInt(script[startIdx + 2]);
            final byte eqLevel = Byte.parseByte(script[startIdx + 3]);
            if (!GameData.hasEquipment(targId, eqId, eqLevel)) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 4 < script.length) {
                    this.executeCommand(script, startIdx + 4);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u5fc5\u8d25\u6218\u6597")) {
            this.mustLose = true;
            GameCanvas.instance.stageScreen.startBattleWith(script, startIdx + 1);
        }
        else if (script[startIdx].equals("\u91d1\u94b1\u6570\u91cf")) {
            final String cmp = script[startIdx + 1];
            final int target = Integer.parseInt(script[startIdx + 2]);
            if (cmp.equals("\u5927\u4e8e")) {
                if (GameData.gold > target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 3 < script.length) {
                        this.executeCommand(script, startIdx + 3);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            else if (cmp.equals("\u5c0f\u4e8e")) {
                if (GameData.gold < target) {
                    if (this.conditionState == 0) {
                        this.conditionState = 1;
                    }
                    if (startIdx + 3 < script.length) {
                        this.executeCommand(script, startIdx + 3);
                        return;
                    }
                    this.advance(0);
                    return;
                }
                else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u5e73\u79fb")) {
            final byte npcId5 = Byte.parseByte(script[startIdx + 1]);
            final byte moveType = Byte.parseByte(script[startIdx + 2]);
            final int moveAmount = 0;
            Walker unit5 = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, npcId5);
            if (unit5 == null) {
                unit5 = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(npcId5);
            }
            if (unit5 != null) {
                switch (moveType) {
                    case 0: {
                        final Walker walker = unit5;
                        walker.y += Integer.parseInt(script[startIdx + 3]);
                        break;
                    }
                    case 1: {
                        final Walker walker = unit5;
                        walker.y -= Integer.parseInt(script[startIdx + 3]);
                        break;
                    }
                    case 2: {
                        final Walker walker = unit5;
                        walker.x -= Integer.parseInt(script[startIdx + 3]);
                        break;
                    }
                    case 3: {
                        final Walker walker = unit5;
                        walker.x += Integer.parseInt(script[startIdx + 3]);
                        break;
                    }
                }
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u8fde\u7eed\u6267\u884c")) {
            this.advance(0);
            this.chainRemaining = (this.chainCount = Short.parseShort(script[startIdx + 1]));
        }
        else if (script[startIdx].equals("\u53d8\u901f\u8d70\u52a8")) {
            final int pId = Integer.parseInt(script[startIdx + 1]);
            final int speed = Integer.parseInt(script[startIdx + 2]);
            final int direction = Integer.parseInt(script[startIdx + 3]);
            Walker unit6 = (Walker)GameCanvas.instance.stageScreen.sprites.find(1, pId);
            if (unit6 == null) {
                unit6 = (Walker)GameCanvas.instance.stageScreen.overlaySprites.find(pId);
            }
            if (unit6 != null) {
                System.out.println(new StringBuffer().append(unit6.delay).append("\u53d8\u901f=").append(speed).toString());
                if (direction < 4) {
                    GameScene.moveSprite(unit6, direction, speed, Integer.parseInt(script[startIdx + 4]), 0, 0);
                }
                else {
                    GameScene.moveSprite(unit6, direction, speed, Integer.parseInt(script[startIdx + 4]), Integer.parseInt(script[startIdx + 5]), Integer.parseInt(script[startIdx + 6]));
                }
            }
            this.advance(1);
        }
        else if (script[startIdx].equals("\u6539\u53d8\u91d1\u94b1")) {
            final int delta2 = Integer.parseInt(script[startIdx + 1]);
            GameData.gold += delta2;
            if (GameData.gold < 0) {
                GameData.gold = 0;
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u7ee7\u627f\u6761\u4ef6")) {
            if (this.lastCondition) {
                this.executeCommand(script, startIdx + 1);
            }
            else {
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u64ad\u653e\u80cc\u666f\u97f3\u4e50")) {
            Main.self.playMusic(GameData.music, -1, 100);
            this.advance(0);
        }
        else if (script[startIdx].equals("\u505c\u6b62\u80cc\u666f\u97f3\u4e50")) {
            if (Config.playMusic) {
                Main.self.stopMusic();
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6709\u540c\u4f34")) {
            boolean teammateExists = false;
            final int checkId = Integer.parseInt(script[startIdx + 1]);
            for (int n3 = 0; n3 < GameCanvas.instance.stageScreen.sprites.actors.length; ++n3) {
                if (GameCanvas.instance.stageScreen.sprites.actors[n3] != null && ((UiElement)GameCanvas.instance.stageScreen.sprites.actors[n3]).delay == checkId && GameCanvas.instance.stageScreen.sprites.actors[n3].layer == 1) {
                    teammateExists = true;
                    break;
                }
            }
            if (teammateExists) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u4eba\u53d8\u98de")) {
            boolean isGround = false;
            int hurdleId = 0;
            final byte flag2 = Byte.parseByte(script[startIdx + 1]);
            if (flag2 == 0) {
                isGround = true;
            }
            int chaseStartX = 0;
            int chaseStartY = 0;
            int chaseStartDir = 0;
            short targetX2;
            short targetY2;
            byte targetDir;
            if (startIdx + 4 < script.length) {
                targetX2 = Short.parseShort(script[startIdx + 2]);
                targetY2 = Short.parseShort(script[startIdx + 3]);
                targetDir = Byte.parseByte(script[startIdx + 4]);
            }
            else {
                targetX2 = GameData.roles[GameData.leaderIndex].x;
                targetY2 = GameData.roles[GameData.leaderIndex].y;
                targetDir = GameData.roles[GameData.leaderIndex].direction;
            }
            if (GameData.roles[GameData.leaderIndex].isHero) {
                GameData.roles[GameData.leaderIndex].takeOff(isGround, false, targetX2, targetY2, targetDir);
                GameData.flying = true;
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u98de\u53d8\u4eba")) {
            int chaseStartX = 0;
            int chaseStartY = 0;
            int chaseStartDir = 0;
            short targetX;
            short targetY;
            byte targetDir;
            if (startIdx + 3 < script.length) {
                targetX = Short.parseShort(script[startIdx + 1]);
                targetY = Short.parseShort(script[startIdx + 2]);
                targetDir = Byte.parseByte(script[startIdx + 3]);
            }
            else {
                targetX = GameData.roles[GameData.leaderIndex].x;
                targetY = GameData.roles[GameData.leaderIndex].y;
                targetDir = GameData.roles[GameData.leaderIndex].direction;
            }
            if (GameData.roles[GameData.leaderIndex].isHero) {
                GameData.roles[GameData.leaderIndex].land(targetX, targetY, targetDir);
                GameData.flying = false;
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u5207\u6362\u7126\u70b9")) {
            final byte focusType = Byte.parseByte(script[startIdx + 1]);
            if (focusType == 0) {
                GameCanvas.instance.stageScreen.cameraTargetX = Short.parseShort(script[startIdx + 2]);
                GameCanvas.instance.stageScreen.cameraTargetY = Short.parseShort(script[startIdx + 3]);
                GameCanvas.instance.stageScreen.cameraTarget = 0;
                GameCanvas.instance.stageScreen.cameraSettled = false;
                GameCanvas.instance.stageScreen.customCamera = true;
            }
            else if (focusType == 1) {
                final short camSpriteId = Short.parseShort(script[startIdx + 2]);
                GameCanvas.instance.stageScreen.cameraSprite = GameCanvas.instance.stageScreen.sprites.find(1, camSpriteId);
                if (GameCanvas.instance.stageScreen.cameraSprite != null) {
                    GameCanvas.instance.stageScreen.cameraTarget = 1;
                    GameCanvas.instance.stageScreen.cameraSettled = false;
                    GameCanvas.instance.stageScreen.customCamera = true;
                }
                else {
                    System.out.println(new StringBuffer().append("\u7126\u70b9\u5bf9\u8c61\u4e0d\u5b58\u5728,id=").append(camSpriteId).toString());
                    this.advance(0);
                }
            }
        }
        else if (script[startIdx].equals("\u6062\u590d\u7126\u70b9")) {
            GameCanvas.instance.stageScreen.cameraSettled = false;
            GameCanvas.instance.stageScreen.customCamera = false;
        }
        else if (script[startIdx].equals("\u663e\u793a\u8868\u60c5")) {
            final short targetId = (short)AssetUtils.parseIntSafe(script[startIdx + 1]);
            final byte emotionId = (byte)AssetUtils.parseIntSafe(script[startIdx + 2]);
            UiElement targetSprite = GameCanvas.instance.stageScreen.sprites.find(1, targetId);
            if (targetSprite == null) {
                targetSprite = GameCanvas.instance.stageScreen.overlaySprites.find(targetId);
            }
            if (targetSprite != null) {
                final String avPath = GameData.emotionTable[emotionId - 1][0];
                final short delay = (short)AssetUtils.parseIntSafe(GameData.emotionTable[emotionId - 1][1]);
                final Animation emotionAv = new Animation();
                emotionAv.load(avPath, 1);
                emotionAv.setDelay(delay);
                final Effect emotionEffect = new Effect(targetSprite, emotionAv);
                for (int n4 = 0; GameCanvas.instance.stageScreen.mapEffects.items != null && n4 < GameCanvas.instance.stageScreen.mapEffects.items.length; ++n4) {
                    if (((Effect)GameCanvas.instance.stageScreen.mapEffects.items[n4]).target == targetSprite) {
                        ((Effect)GameCanvas.instance.stageScreen.mapEffects.items[n4]).dead = true;
                        System.out.println("\u79fb\u9664\u65e7\u8868\u60c5");
                    }
                }
                GameCanvas.instance.stageScreen.mapEffects.add(emotionEffect);
            }
            else {
                System.out.println(new StringBuffer().append("\u8868\u60c5\u5bf9\u8c61\u627e\u4e0d\u5230id=").append(targetId).toString());
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u5f00\u542f\u5f3a\u602a")) {
            if (startIdx + 2 < script.length) {
                final short startId = Short.parseShort(script[startIdx + 1]);
                final short endId = Short.parseShort(script[startIdx + 2]);
                for (int n5 = startId; n5 <= endId; ++n5) {
                    if (!AssetUtils.containsShort(GameData.strongEnemies, n5)) {
                        GameData.strongEnemies = AssetUtils.appendShort(GameData.strongEnemies, n5);
                    }
                }
            }
            else if (!AssetUtils.containsShort(GameData.strongEnemies, Integer.parseInt(script[startIdx + 1]))) {
                GameData.strongEnemies = AssetUtils.appendShort(GameData.strongEnemies, Integer.parseInt(script[startIdx + 1]));
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u5173\u95ed\u5f3a\u602a")) {
            if (startIdx + 2 < script.length) {
                final short startId = Short.parseShort(script[startIdx + 1]);
                final short endId = Short.parseShort(script[startIdx + 2]);
                for (int n5 = startId; n5 <= endId; ++n5) {
                    if (AssetUtils.containsShort(GameData.strongEnemies, n5)) {
                        GameData.strongEnemies = AssetUtils.removeShortValue(GameData.strongEnemies, n5);
                    }
                }
            }
            else if (AssetUtils.containsShort(GameData.strongEnemies, Integer.parseInt(script[startIdx + 1]))) {
                GameData.strongEnemies = AssetUtils.removeShortValue(GameData.strongEnemies, Integer.parseInt(script[startIdx + 1]));
            }
            this.advance(0);
        }
        else if (script[startIdx].equals("\u6682\u505c")) {
            // The cast keeps the low 16 bits, so 40000 wraps negative and the pause is skipped at
            // once.
            this.pauseDuration = (short)AssetUtils.parseIntSafe(script[startIdx + 1]);
            if (this.pauseDuration <= 0) {
                this.advance(0);
            }
            else {
                this.pauseStartTime = System.currentTimeMillis();
                this.paused = true;
            }
        }
        else if (script[startIdx].equals("\u5f00\u542f\u98de\u884c")) {
            GameData.unlocked = true;
            ShopScreen.saveProgress();
            this.advance(0);
        }
        else if (script[startIdx].equals("\u50a8\u5b58\u8fdb\u5ea6")) {
            GameData.writeSave(0);
            GameData.loadSaveInfos();
            this.advance(0);
        }
        else if (script[startIdx].equals("\u663e\u793a\u7ae0\u8282")) {
            final byte chapterId = (byte)AssetUtils.parseIntSafe(script[startIdx + 1]);
            GameCanvas.instance.stageScreen.loadChapter(chapterId);
        }
        else if (script[startIdx].equals("\u6f5c\u80fd\u70b9")) {
            final int roleId = Integer.parseInt(script[startIdx + 1]);
            final String cmp = script[startIdx + 2];
            final int target = Integer.parseInt(script[startIdx + 3]);
            boolean matched = false;
            if (cmp.equals("\u5927\u4e8e")) {
                for (int n6 = 0; GameData.roles != null && n6 < GameData.roles.length; ++n6) {
                    if (((Walker)GameData.roles[n6]).delay == roleId) {
                        if (GameData.roles[n6].skillPoints > target) {
                            if (this.conditionState == 0) {
                                this.conditionState = 1;
                            }
                            if (startIdx + 4 < script.length) {
                                this.executeCommand(script, startIdx + 4);
                            }
                            else {
                                this.advance(0);
                            }
                            matched = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!matched) {
                    this.advance(0);
                }
            }
            else if (cmp.equals("\u5c0f\u4e8e")) {
                for (int n6 = 0; GameData.roles != null && n6 < GameData.roles.length; ++n6) {
                    if (((Walker)GameData.roles[n6]).delay == roleId) {
                        if (GameData.roles[n6].skillPoints < target) {
                            if (this.conditionState == 0) {
                                this.conditionState = 1;
                            }
                            if (startIdx + 4 < script.length) {
                                this.executeCommand(script, startIdx + 4);
                            }
                            else {
                                this.advance(0);
                            }
                            matched = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!matched) {
                    this.advance(0);
                }
            }
            else {
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u672a\u53d1\u9001")) {
            final int saleId = Integer.parseInt(script[startIdx + 1]);
            if (!AssetUtils.containsShort(ShopScreen.ownedItemIds, saleId)) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u5df2\u53d1\u9001")) {
            final int saleId = Integer.parseInt(script[startIdx + 1]);
            if (AssetUtils.containsShort(ShopScreen.ownedItemIds, saleId)) {
                if (this.conditionState == 0) {
                    this.conditionState = 1;
                }
                if (startIdx + 2 < script.length) {
                    this.executeCommand(script, startIdx + 2);
                    return;
                }
                this.advance(0);
            }
            else {
                this.conditionState = 2;
                this.advance(0);
            }
        }
        else if (script[startIdx].equals("\u53d1\u9001")) {
            final short[] ids = new short[script.length - (startIdx + 1)];
            for (int i2 = 0; i2 < ids.length; ++i2) {
                ids[i2] = Short.parseShort(script[i2 + startIdx + 1]);
            }
            GameCanvas.instance.stageScreen.smsScreen = new ShopScreen();
            GameCanvas.instance.stageScreen.smsScreen.itemType = 22;
            GameCanvas.instance.stageScreen.smsScreen.state = 12;
            GameCanvas.instance.stageScreen.smsScreen.prompt = new StringBuffer().append("\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff1f(").append(GameConfig.smsMsg).append(")").toString();
            GameCanvas.instance.stageScreen.smsScreen.eventIds = ids;
            GameCanvas.instance.stageScreen.subState = 6;
            ShopScreen.pendingMainReward = true;
            Main.self.stopMusic();
        }
        else if (script[startIdx].equals("{")) {
            System.out.println(new StringBuffer().append("lastCondition=").append(this.lastCondition).append("\u52a0\u5165\u6761\u4ef6\u5806\u6808").toString());
            this.pushCondition(this.lastCondition);
            this.advance(0);
        }
        else {
            this.advance(0);
        }
    }

    // mode 0 steps to the next line, 1 steps only while chaining, 2+ steps once the chain has run out
    public final void advance(final int mode) {
        // Plain step. It also spends one of the steps counted by chainRemaining, which advance(2)
        // waits on.
        if (mode == 0) {
            ++this.scriptIndex;
            if (this.chainRemaining > 0) {
                --this.chainRemaining;
            }
        }
        else if (mode == 1) {
            // Used by commands that would otherwise wait. Inside a chain the script moves on at
            // once; otherwise the index stays put and the row waits for an outside advance call.
            if (this.chainCount > 0) {
                ++this.scriptIndex;
                if (Config.debug) {
                    System.out.println("\u811a\u672c\u7ee7\u7eed\u6267\u884c");
                }
            }
            else if (Config.debug) {
                System.out.println("\u811a\u672c\u6682\u505c");
            }
        }
        else if (mode >= 2) {
            // chainRemaining 3 needs three such calls, or plain steps, before the index moves; at
            // 0 it moves at once.
            if (this.chainRemaining > 0) {
                --this.chainRemaining;
            }
            if (this.chainRemaining == 0) {
                ++this.scriptIndex;
            }
        }
        // Every advance settles the pending check: a pass or fail becomes lastCondition, and no
        // check keeps the old value. The reset means each row starts with no pending check.
        if (this.conditionState == 1) {
            this.lastCondition = true;
        }
        else if (this.conditionState == 2) {
            this.lastCondition = false;
        }
        this.conditionState = 0;
    }

    /**
     * For each event of type 1, draws a signpost at the centre of its area, x + width/2 and y +
     * height/2. An animation path ending in .av, in any case, is loaded on the first call and
     * painted from the next one on, stepping one frame every fourth frame. Any other path is drawn
     * as an image centred with anchor 3 (HCENTER | VCENTER).
     */
    public final void drawMarkers(final Graphics g) {
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (this.events[i] != null && this.events[i].type == 1) {
                if (GameData.signpost == null) {
                    GameData.signpost = "/av/public/lubiao.av";
                }
                if (this.events[i].animation == null && GameData.signpost.toLowerCase().endsWith(".av")) {
                    this.events[i].animation = new Animation();
                    this.events[i].animation.load(GameData.signpost);
                    this.events[i].animation.setPosition(this.events[i].area[0] + this.events[i].area[2] / 2, this.events[i].area[1] + this.events[i].area[3] / 2);
                }
                else if (this.events[i].animation != null) {
                    this.events[i].animation.paint(g);
                    if (GameCanvas.instance.frameCounter % 4 == 0) {
                        this.events[i].animation.nextFrame(true);
                    }
                }
                else {
                    g.drawImage(ImageLoader.load(GameData.signpost), this.events[i].area[0] + this.events[i].area[2] / 2, this.events[i].area[1] + this.events[i].area[3] / 2, 3);
                }
            }
        }
    }

    /**
     * Outlines every event area and writes its name at the top-left corner with anchor 20 (TOP |
     * LEFT). Finished events use a different colour from the white (16777215) used for the rest,
     * and a null name is drawn as "null".
     */
    public final void drawAreas(final Graphics g) {
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (AssetUtils.containsShort(GameData.finishedEvents, this.events[i].id)) {
                g.setColor(15597568);
            }
            else {
                g.setColor(16777215);
            }
            g.drawRect(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3]);
            g.drawString(String.valueOf(this.events[i].name), this.events[i].area[0], this.events[i].area[1], 20);
        }
    }

    /**
     * Set by start and cleared by stop; update does nothing while it is false.
     */
    public boolean active;
    // 1 = the last check passed, 2 = it failed, 0 = no check this step
    public byte conditionState;
    /**
     * Step budget armed by the chain command. advance(0) and advance(2) spend it, and advance(2)
     * only steps once it reaches zero.
     */
    public short chainRemaining;
}
