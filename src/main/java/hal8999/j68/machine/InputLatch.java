package hal8999.j68.machine;

import app.tape.Printer;
import hal8999.j68.display.Peripheral;

/**
 * Printer interface latch that owns a printer and forwards command bytes to it according to the
 * mode.
 */
public final class InputLatch
implements Peripheral {
    private Printer printer;
    public int status;
    public int mode;

    /**
     * Registers itself as the printer's owner, so this latch should be created once per printer.
     */
    public InputLatch(Printer printer) {
        this.printer = printer;
        this.printer.owner = this;
    }

    public final void sendCommand(int n) {
        // modes 0 and 1 discard the output
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
        }
        this.printer.printByte(n);
    }

    public final void setPaperOut(boolean paperOut) {
        // Without paper the latch gives status 0, and with paper 255.
        this.status = paperOut ? 0 : 255;
    }
}
