/*
 * Assembles small procedures with op, jump and label, writes them as a script file with a
 * procedure table, and loads it through ScriptVm. Each procedure builds a frame for the two
 * arguments that callProcedure passes, works on the stack and leaves. Jumps are written with a
 * zero operand and patched once every label is known.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScriptVm's own rules, on small bytecode built here and loaded as the game loads its script. */
public class ScriptVmTest {
    private static final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private static final Map<String, Integer> procedures = new LinkedHashMap<>();
    private static final Map<String, Integer> labels = new HashMap<>();
    /**
     * Maps the offset of each jump's two-byte operand to the label it must hold.
     */
    private static final Map<Integer, String> jumps = new HashMap<>();
    private static ScriptVm vm;

    /**
     * Each operand is written as two bytes, high byte first; write keeps only the low eight bits
     * of each int.
     */
    private static void op(int opcode, int... operand) {
        code.write(opcode);
        for (int value : operand) {
            code.write(value >> 8);
            code.write(value);
        }
    }

    private static void jump(int opcode, String label) {
        // The + 1 skips the opcode byte and points at where the operand will go.
        jumps.put(code.size() + 1, label);
        op(opcode, 0);
    }

    private static void label(String name) {
        labels.put(name, code.size());
    }

    private static void procedure(String name) {
        procedures.put(name, code.size());
        label(name);
    }

    /** Two arguments in a frame of the given size; the caller drops them again. */
    private static void enter(int size) {
        // The frame size counts the two arguments, so Sub's 3 leaves room for one more local.
        op(4, 2);
        op(4, size);
        op(36);
    }

    private static void leave() {
        op(37, 0);
        op(39);
    }

    @BeforeClass
    public static void load() throws Exception {
        Phone.start();
        procedure("$INIT$");
        op(39);
        // (a + b) * (a - b)
        procedure("Math");
        enter(2);
        // Math(7, 3): 7 + 3 = 10 and 7 − 3 = 4 give 40. The value opcode 42 takes off the stack is
        // what callProcedure returns.
        op(1, 0); op(1, 1); op(17); op(1, 0); op(1, 1); op(18); op(20); op(42);
        leave();
        // a / b
        procedure("Divide");
        enter(2);
        op(1, 0); op(1, 1); op(19); op(42);
        leave();
        // a < b, a > b, a == b, a != b, a <= b, a >= b as bits 1, 2, 4, 8, 16, 32
        procedure("Compare");
        enter(2);
        int[] comparisons = {27, 29, 25, 24, 26, 28};
        // The total starts at 0, and each comparison's 1 or 0, times its bit, is added to it.
        // Compare(2, 5) sets less, not-equal and less-or-equal: 1 + 8 + 16 = 25.
        op(4, 0);
        for (int i = 0; i < comparisons.length; i++) {
            op(1, 0); op(1, 1); op(comparisons[i]); op(4, 1 << i); op(20); op(17);
        }
        op(42);
        leave();
        // 1 when opcode 30 jumps on a, plus 2 when opcode 31 does
        procedure("Jump");
        enter(2);
        // Jump(1, 0) jumps to one and adds 1 + 0. Jump(0, 0) pushes 0, then jumps to zero and adds
        // 0 + 2. Jump(2, 0) takes neither jump and adds 0 + 0.
        op(1, 0); jump(30, "one"); op(4, 0); jump(32, "zero?");
        label("one"); op(4, 1);
        label("zero?"); op(1, 0); jump(31, "zero"); op(4, 0); jump(32, "sum");
        label("zero"); op(4, 2);
        label("sum"); op(17); op(42);
        leave();
        // Sub(b, a) through opcode 38, with a third local in Sub's frame
        procedure("Call");
        enter(2);
        // b is pushed first, so Sub sees it as local 0: Call(4, 9) gives 9 − 4 = 5. Opcode 35 with
        // 2 then drops the two pushed arguments.
        op(1, 1); op(1, 0); jump(38, "Sub"); op(35, 2);
        leave();
        procedure("Sub");
        enter(3);
        op(1, 0); op(1, 1); op(18); op(6, 2); op(1, 2); op(42);
        leave();
        // pops nothing
        procedure("Keep");
        // Keep never runs opcode 42, so callProcedure returns whatever the last one took.
        op(39);

        byte[] body = code.toByteArray();
        for (Map.Entry<Integer, String> jump : jumps.entrySet()) {
            // Each recorded operand gets its label's offset, high byte then low; labels that come
            // after their jump are known by now too.
            body[jump.getKey()] = (byte) (labels.get(jump.getValue()) >> 8);
            body[jump.getKey() + 1] = (byte) (int) labels.get(jump.getValue());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // After the tag, the sixth byte holds the procedure count; each table entry is a two-byte
        // body offset followed by a NUL-ended ASCII name.
        file.write(new byte[] {'T', 'E', 'S', 'T', 0, (byte) procedures.size(), 0, 0});
        for (Map.Entry<String, Integer> entry : procedures.entrySet()) {
            file.write(entry.getValue() >> 8);
            file.write(entry.getValue());
            file.write(entry.getKey().getBytes("US-ASCII"));
            file.write(0);
        }
        file.write(body);
        File classes = new File(ScriptVmTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream out = new FileOutputStream(new File(classes, "vm-test.sqc"))) {
            out.write(file.toByteArray());
        }
        vm = new ScriptVm("/vm-test.sqc");
    }

    @Test
    public void arithmeticAndComparisons() {
        assertEquals(40, vm.callProcedure("Math", 7, 3));
        assertEquals(3, vm.callProcedure("Divide", 12, 4));
        assertEquals(1 + 8 + 16, vm.callProcedure("Compare", 2, 5));
        assertEquals(4 + 16 + 32, vm.callProcedure("Compare", 5, 5));
        assertEquals(2 + 8 + 32, vm.callProcedure("Compare", 5, 2));
    }

    @Test
    public void jumpsAreTakenOnlyOnExactlyOneOrZero() {
        assertEquals(1, vm.callProcedure("Jump", 1, 0));
        assertEquals(2, vm.callProcedure("Jump", 0, 0));
        assertEquals(0, vm.callProcedure("Jump", 2, 0));
    }

    @Test
    public void aCallGetsItsArgumentsInAFrameAndLeavesTheStackAsItWas() throws Exception {
        int stackTop = (Integer) Phone.get(ScriptVm.class, "stackTop");
        assertEquals(5, vm.callProcedure("Call", 4, 9));
        // The shared static stackTop must be back at its value from before the call.
        assertEquals(stackTop, Phone.get(ScriptVm.class, "stackTop"));
    }

    @Test
    public void callProcedureReturnsTheLastPoppedResult() {
        vm.callProcedure("Math", 6, 2);
        // Math(6, 2) left 6 + 2 = 8 times 6 − 2 = 4, which is 32.
        assertEquals(32, vm.callProcedure("Keep", 0, 0));
    }

    @Test
    public void anUnknownProcedureThrows() {
        try {
            vm.callProcedure("Missing", 0, 0);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            vm.runProcedure("Missing");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
