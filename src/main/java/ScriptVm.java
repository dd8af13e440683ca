/*
 * Interprets a compiled script: the constructor parses a header and a table of named procedures,
 * then runs $INIT$. Procedures run on a stack machine whose globals, locals and operand stack
 * share one int array, with return addresses and saved frames kept in a second array. A reserved
 * call index hands three stack values to the GameCanvas callback, which must be set, along with
 * owner, before construction. The bytecode, procedure table and registers are static and shared by
 * all instances, so constructing another one replaces the loaded program.
 */
import java.util.Hashtable;

public final class ScriptVm {

	private static byte[] code;

	private static int procCount;

	/**
	 * Globals occupy the low slots of memory; the operand stack starts at varCount + 1.
	 */
	public int varCount;

	private static StringBuffer[] names;

	private static int[] entryOffsets;

	/**
	 * Entry offsets and all jump and call operands are relative to this offset, which points just
	 * past the procedure table.
	 */
	private static int codeBase;

	private static Hashtable labelIndex;

	/**
	 * Set only by opcode 42 and never cleared, so callProcedure returns the last value that opcode
	 * popped.
	 */
	private static int result;

	private static GameCanvas callback;

	public static GameCanvas owner;

	public int[] memory;

	private static int stackTop;

	public int[] frames;

	private static int frameTop;

	private static int frameBase;

	private static int pc;

	public static void setCallback(GameCanvas callback) {
		ScriptVm.callback = callback;
	}

	public ScriptVm(String file) {
		code = owner.readResource(file);
		procCount = readShort(4);
		varCount = readShort(6);
		int offset = 8;
		names = new StringBuffer[procCount];
		entryOffsets = new int[procCount];
		for (int i = 0; i < procCount; i++) {
			names[i] = new StringBuffer();
			// Each table entry is a two-byte entry offset followed by a zero-terminated name: with
			// the entry at 8 and 9 and the name "AB" at 10 and 11, the scan stops at the zero at
			// 12 and the next entry starts at 13.
			entryOffsets[i] = readShort(offset++);
			while (code[++offset] != 0) {
				names[i].append((char) code[offset]);
			}
			offset++;
		}
		buildIndex(procCount);
		// The 6000 extra slots above the globals hold the operand stack and procedure locals.
		memory = new int[6000 + varCount];
		frames = new int[6000];
		codeBase = offset;
		reset();
	}

	private static void buildIndex(int size) {
		labelIndex = new Hashtable(size);
		for (int i = 0; i < size; i++) {
			labelIndex.put(names[i].toString(), new Integer(i));
		}
	}

	/**
	 * Clears all memory and frames, then runs $INIT$; a script without that procedure makes
	 * construction throw.
	 */
	public final void reset() {
		for (int i = 0; i < memory.length; i++) {
			memory[i] = 0;
		}
		for (int i = 0; i < frames.length; i++) {
			frames[i] = 0;
		}
		frameTop = 0;
		stackTop = varCount + 1;
		frameBase = varCount + 1;
		runProcedure("$INIT$");
	}

	/**
	 * Unsigned big-endian 16-bit read: bytes 0x01 and 0x2C give 300.
	 */
	private static int readShort(int index) {
		return ((code[index] & 0xff) << 8) | (code[(index + 1)] & 0xff);
	}

	// Runs bytecode from the given offset until the outermost procedure returns.
	private int execute(int offset) {
		// Counts nested calls; opcode 38 raises it and 39 lowers it, and the loop ends when the
		// outermost procedure returns it to zero.
		int invokeCount = 1;
		pc = offset;
		while (true) {
			try {
				Thread.yield();
				switch (code[pc]) {
				case 13:
					memory[(++stackTop)] = readShort(pc + 1);
					pc += 3;
					break;
				case 43:
					memory[(stackTop++)] = (readShort(pc + 1) + 1);
					pc += 3;
					break;
				// Pops the procedure's return value into result.
				case 42:
					result = memory[(--stackTop)];
					pc += 1;
					break;
				// Pushes an immediate; opcodes 0 and 1 push a global or a frame-relative local,
				// while 5 and 6 pop into one.
				case 4:
					memory[(stackTop++)] = readShort(pc + 1);
					pc += 3;
					break;
				case 5:
					memory[readShort(pc + 1)] = memory[(--stackTop)];
					pc += 3;
					break;
				case 6:
					memory[(readShort(pc + 1) + frameBase)] = memory[(--stackTop)];
					pc += 3;
					break;
				case 14:
					memory[readShort(pc + 1)] = memory[stackTop];
					pc += 3;
					break;
				case 0:
					memory[(stackTop++)] = memory[readShort(pc + 1)];
					pc += 3;
					break;
				case 1:
					memory[(stackTop++)] = memory[(readShort(pc + 1) + frameBase)];
					pc += 3;
					break;
				case 10:
					memory[(++stackTop)] = memory[(readShort(pc + 1) + frameBase)];
					pc += 3;
					break;
				// Replaces the value below the top with the global it addresses; opcode 3 does the
				// same for a frame-relative local.
				case 2:
					memory[(stackTop - 1)] = memory[memory[(stackTop - 1)]];
					pc += 1;
					break;
				case 9:
					memory[stackTop] = memory[memory[stackTop]];
					pc += 1;
					break;
				case 11:
					memory[stackTop] = memory[memory[stackTop]];
					pc += 1;
					break;
				case 3:
					memory[(stackTop - 1)] = memory[(frameBase + memory[(stackTop - 1)])];
					pc += 1;
					break;
				case 12:
					memory[stackTop] = memory[(frameBase + memory[stackTop])];
					pc += 1;
					break;
				// Stores the value under the top at the global address on top, popping both;
				// opcode 8 does this for a local.
				case 7:
					memory[memory[(stackTop - 1)]] = memory[(stackTop - 2)];
					stackTop -= 2;
					pc += 1;
					break;
				case 15:
					memory[memory[stackTop]] = memory[stackTop];
					pc += 1;
					break;
				case 8:
					memory[(memory[(stackTop - 1)] + frameBase)] = memory[(stackTop - 2)];
					stackTop -= 2;
					pc += 1;
					break;
				case 16:
					memory[(memory[stackTop] + frameBase)] = memory[stackTop];
					pc += 1;
					break;
				// Binary operators pop two values and leave the result in the lower slot.
				case 17:
					memory[(stackTop - 2)] += memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				case 18:
					memory[(stackTop - 2)] -= memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				case 19:
					// Integer division truncates toward zero; a zero divisor throws and ends up in
					// the catch below.
					memory[(stackTop - 2)] = (memory[(stackTop - 2)] / memory[(stackTop - 1)]);
					stackTop -= 1;
					pc += 1;
					break;
				case 20:
					memory[(stackTop - 2)] *= memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				case 21:
					memory[(stackTop - 2)] |= memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				case 22:
					memory[(stackTop - 2)] &= memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				case 23:
					memory[(stackTop - 2)] ^= memory[(stackTop - 1)];
					stackTop -= 1;
					pc += 1;
					break;
				// Comparisons leave 1 for true and 0 for false.
				case 29:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] > memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 27:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] < memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 28:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] >= memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 26:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] <= memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 25:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] == memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 24:
					memory[(stackTop - 2)] = ((memory[(stackTop - 2)] != memory[(stackTop - 1)]) ? 1 : 0);
					stackTop -= 1;
					pc += 1;
					break;
				case 34:
					memory[(stackTop - 1)] -= 1;
					pc += 1;
					break;
				case 33:
					memory[(stackTop - 1)] += 1;
					pc += 1;
					break;
				// Jumps only when the popped value is exactly 1; pc has already advanced, so pc -
				// 2 is the operand.
				case 30:
					pc += 3;
					if (memory[(--stackTop)] == 1) {
						pc = (codeBase + readShort(pc - 2));
					}
					break;
				case 31:
					pc += 3;
					if (memory[(--stackTop)] == 0) {
						pc = (codeBase + readShort(pc - 2));
					}
					break;
				case 32:
					pc = (codeBase + readShort(pc + 1));
					break;
				case 35:
					stackTop -= readShort(pc + 1);
					pc += 3;
					break;
				case 38:
					// Pushes the return address past the two-byte operand.
					frames[(frameTop++)] = (pc + 3);
					int procIndex = readShort(pc + 1);
					// Reserved index: hands the top three stack values to the callback.
					if (procIndex == 43690) {
						callback.runScriptCommand(
								memory[(stackTop - 3)],
								memory[(stackTop - 2)],
								memory[(stackTop - 1)]);
						stackTop -= 3;
						frameTop -= 1;
						pc = frames[frameTop];
					} else {
						// The operand is used directly as a code offset from codeBase.
						pc = readShort(pc + 1);
						pc += codeBase;
						invokeCount++;
					}
					break;
				case 39:
					invokeCount--;
					if (invokeCount != 0) {
						// The outermost return pops no frame, because no opcode 38 pushed one for
						// it.
						pc = frames[(--frameTop)];
					}
					break;
				case 36:
					// Frame entry reads an argument count a and a frame size b from the top two
					// slots: with stackTop 100, a 2 and b 5, frameBase becomes 96 and stackTop
					// 101, so the two arguments become locals 0 and 1.
					frames[(frameTop++)] = frameBase;
					frames[(frameTop++)] = (stackTop - 2);
					frameBase = (stackTop - 2 - memory[(stackTop - 2)]);
					stackTop += memory[(stackTop - 1)] - memory[(stackTop - 2)] - 2;
					pc += 1;
					break;
				case 37:
					// Restores the stack top saved by opcode 36, discarding the locals and the two
					// frame operands.
					stackTop = frames[(frameTop - 1)];
					frameBase = frames[(frameTop - 2)];
					frameTop -= 2;
					pc += 3;
				}
				if (invokeCount == 0) {
					break;
				}
			} catch (Exception e) {
				// Any failure, such as an index outside memory, ends execution with a
				// RuntimeException.
				int v = readShort(pc + 1);
				throw new RuntimeException("Ex:  " + code.length + " " + pc
						+ " " + memory.length + " " + stackTop + " " + pc + " "
						+ v);
			}
		}
		return 0;
	}

	public final int callProcedure(String name, int arg0, int arg1) {
		Integer index;
		if ((index = (Integer) labelIndex.get(name)) != null) {
			// Two arguments are pushed for the procedure's frame setup to claim, and dropped again
			// once it returns, as a caller in the script drops them with opcode 35.
			memory[stackTop] = arg0;
			stackTop += 1;
			memory[stackTop] = arg1;
			stackTop += 1;
			// Frame setup uses the two pushed values as its arguments.
			execute(entryOffsets[index.intValue()] + codeBase);
			stackTop -= 2;
			return result;
		}
		throw new RuntimeException("Executing: " + name + " failed!");
	}

	public final void runProcedure(String name) {
		// Switches the owner into state 13 while the script runs, then restores the saved state.
		if (owner.gameState == 1) {
			owner.savedState = owner.gameState;
			owner.gameState = 13;
			owner.iconState = 1;
			owner.requestRepaint();
		}
		Integer index;
		// An unknown name throws after the owner may already have been switched to state 13.
		if ((index = (Integer) labelIndex.get(name)) != null) {
			execute(entryOffsets[index.intValue()] + codeBase);
			if (owner.gameState == 13) {
				owner.iconState = 2;
				owner.requestRepaint();
				owner.gameState = owner.savedState;
				owner.requestRepaint();
			}
			return;
		}
		throw new RuntimeException("Executing: " + name + " failed!");
	}
}
