/*
 * Represents one script line as an opcode plus an argument string, and executes it by calling the
 * TaskHandler method its opcode selects. Arguments are parsed as integers or passed on as text.
 * The boolean returned drives ScriptRunner.step: true advances to the next line, while false stops
 * the block at this line so it is retried on the next step. Many cases pass the command itself to
 * the handler, which gives the handler access to the public fields.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptCommand
extends ScriptLine {
    public boolean started;
    public int countdown;
    public MovingSprite target;
    public Sprite actor;

    static {
        new Hashtable();
    }

    /**
     * The reader argument is not stored.
     */
    ScriptCommand(int opcode, String args, ScriptReader reader) {
        this.opcode = opcode;
        this.args = args;
    }

    /**
     * mirrorX and mirrorY are "0" for off and any other integer for on. They set bits 31 and 30,
     * the bits FrameSprite.drawFrame reads as right and bottom anchoring. Non-numeric text throws
     * NumberFormatException.
     */
    private int applyFlags(int value, String mirrorX, String mirrorY) {
        boolean flipX = Integer.parseInt(mirrorX) != 0;
        boolean flipY = Integer.parseInt(mirrorY) != 0;
        if (flipX) {
            value |= Integer.MIN_VALUE;
        }
        if (flipY) {
            value |= 0x40000000;
        }
        return value;
    }

    public final boolean execute(TaskHandler handler, Screen screen) {
        boolean result = false;
        switch (this.opcode) {
            // Args 0 to 2 are parsed as integers; non-numeric text throws NumberFormatException
            // out of execute, as in every other parsing case.
            case 0: {
                return handler.moveActorTo(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), this);
            }
            case 1: {
                // Arg 1 is the packed value, and args 2 and 3 add the right and bottom anchor bits
                // before arg 0 and the value go to the handler.
                int value = this.applyFlags(Integer.parseInt(this.getArg(1)), this.getArg(2), this.getArg(3));
                return handler.runActorStep(Integer.parseInt(this.getArg(0)), value, this);
            }
            case 2: {
                return handler.setPaused(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)));
            }
            case 3: {
                // Only args 1 and 2 are used; arg 0 is not read.
                return handler.moveCameraTo(Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)));
            }
            case 4: {
                return handler.resetCamera();
            }
            case 5: {
                // Args 0 to 8 are passed as integers and args 9 and 10 as text, together with this
                // command and the screen.
                return handler.sendTaskEvent(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(4)), Integer.parseInt(this.getArg(5)), Integer.parseInt(this.getArg(6)), Integer.parseInt(this.getArg(7)), Integer.parseInt(this.getArg(8)), this.getArg(9), this.getArg(10), this, screen);
            }
            case 6: {
                return handler.showDialog(Integer.parseInt(this.getArg(0)), this.getArg(1), this.getArg(2));
            }
            case 7: {
                return handler.activateActor(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), this);
            }
            case 8: {
                // Here the anchor flags come from args 4 and 5, and args 2, 3 and 6 are passed
                // separately.
                int value = this.applyFlags(Integer.parseInt(this.getArg(1)), this.getArg(4), this.getArg(5));
                return handler.spawnActor(Integer.parseInt(this.getArg(0)), value, Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(6)), this);
            }
            case 9: {
                int arg0 = Integer.parseInt(this.getArg(0));
                int arg1 = Integer.parseInt(this.getArg(1));
                int arg2 = Integer.parseInt(this.getArg(2));
                int arg3 = Integer.parseInt(this.getArg(3));
                int arg6 = Integer.parseInt(this.getArg(6));
                // The arguments are still parsed, so bad text throws, but no handler is called and
                // the line completes at once; opcodes 18, 21 and 24 behave the same way.
                return true;
            }
            case 10: {
                return handler.setSceneState(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(4)));
            }
            case 11: {
                return handler.runDialogStep(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), this.getArg(2), this);
            }
            case 12: {
                return handler.dispatchCommand(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(4)), screen, this);
            }
            case 13: {
                return handler.handleMapEvent(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), Integer.parseInt(this.getArg(4)), this);
            }
            case 18: {
                int arg0 = Integer.parseInt(this.getArg(0));
                return true;
            }
            case 19: {
                return handler.playSound(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)));
            }
            case 20: {
                return handler.stopSound();
            }
            case 21: {
                int arg0 = Integer.parseInt(this.getArg(0));
                return true;
            }
            case 22: {
                return handler.runTimedAction(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2)), Integer.parseInt(this.getArg(3)), this);
            }
            case 23: {
                return handler.showKeyHint(Integer.parseInt(this.getArg(0)));
            }
            case 24: {
                int arg0 = Integer.parseInt(this.getArg(0));
                return true;
            }
            case 25: {
                return handler.setTaskIndex(Integer.parseInt(this.getArg(0)), screen);
            }
            case 26: {
                return handler.openDialogWithId(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), this.getArg(2), this.getArg(3));
            }
        }
        // Opcodes without a case, such as 14 to 17, return false, so the runner stops at such a
        // line on every step.
        return result;
    }
}
