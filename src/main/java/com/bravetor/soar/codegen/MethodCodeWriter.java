/*
 * Writes the nodes section of the image into a shared CodeSectionOutput. It first writes
 * non-frozen type nodes, then one entry per method declaration, then defines the pure-nodes
 * symbol, then frozen type nodes, and finally ends the code with the end symbol. Each entry is
 * built the same way. The output's position stays at the entry's start while symbols, a header,
 * relocations and layout fields are written at fixed offsets from it. Only then does advance move
 * past the entry. Every writer relies on getPosition() still being the entry's base, so advance
 * must stay the last step of each entry.
 */
package com.bravetor.soar.codegen;

import com.is2t.image.model.Symbol;
import com.bravetor.soar.codegen.link.invoke.Invoke;
import com.bravetor.soar.codegen.link.invoke.InvokeTarget;
import com.bravetor.soar.codegen.link.invoke.MethodInvoke;
import com.bravetor.soar.codegen.link.invoke.NodeInvoke;
import com.bravetor.soar.codegen.output.CodeSectionOutput;
import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.loader.memory.MemoryBlock;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.TypeNode;
import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.MethodEntity;
import com.bravetor.soar.model.element.MethodRef;
import com.bravetor.soar.util.WellKnownNames;

import ist.arch.target.model.Architecture;
import ist.microjvm.config.Target;
import ist.microjvm.memory.Memory;
import ist.microjvm.nodes.AccessTableLayout;
import ist.microjvm.nodes.DeclarationNodeLayout;
import ist.microjvm.nodes.HeaderNodeLayout;
import ist.microjvm.nodes.StaticAccessTableLayout;
import ist.microjvm.nodes.VirtualNodeLayout;

/**
 * Base writer that RomImageBuilder specialises through createCodeWriter; subclasses can override
 * the protected emit and relocation hook methods.
 */
public class MethodCodeWriter
{
	public MethodCodeWriter(final ImageBuilder context, CodeSectionOutput out)
	{
		this.context = context;
		this.codeWriter = out;
	}

	public void emitMethod()
	{
		// The section uses the same alignment as alignEntry, so the first entry needs no padding.
		final int alignment = HeaderNodeLayout.alignmentOf(1);
		final Symbol sectionSymbol = codeWriter.getSectionSymbol();
		codeWriter.beginSection(SectionOutput.NODES_SECTION, alignment, sectionSymbol);

		codeWriter.beginCode();

		final TypeNode[] nodes = context.getNodes();
		for (TypeNode node: nodes)
		{
			// Non-frozen nodes come first, so they sit before the pure-nodes symbol and the
			// short-address check in emitCheckedStore applies to them.
			if (!node.isFrozen())
			{
				alignEntry();
				emitNode(node);
			}
		}

		// Declarations follow the non-frozen nodes and, like them, precede the pure-nodes symbol.
		for (MethodDeclaration reference: context.getDeclarations())
		{
			alignEntry();
			emitDeclaration(reference);
		}

		// Marks the boundary: everything written before it is a non-frozen node or a declaration.
		codeWriter.defineSymbol(codeWriter.getPureNodesSymbol());

		// Frozen nodes are emitted after the pure nodes symbol
		for (TypeNode node: nodes)
		{
			if (node.isFrozen())
			{
				// Frozen nodes use a fixed 4-byte alignment instead of the header alignment.
				alignFrozenNode();
				emitNode(node);
			}
		}

		codeWriter.endCode(codeWriter.getEndSymbol());
	}

	private void alignEntry()
	{
		align(HeaderNodeLayout.alignmentOf(1));
	}

	private void alignFrozenNode()
	{
		align(4);
	}

	private void align(int alignment)
	{
		codeWriter.align(alignment);
	}

	private void emitNode(TypeNode node)
	{
		// Static nodes get an access table; any other node is treated as virtual, which
		// emitVirtualNode asserts must also be frozen.
		if (node.isStatic())
		{
			emitStaticNode(node);
		}
		else
		{
			assert node.isVirtual();
			emitVirtualNode(node);
		}

		// This runs after the node writer has advanced, so the symbol's end covers the whole
		// entry.
		if (node.hasCStringName())
		{
			final Symbol nodeSymbol = codeWriter.nodeSymbol(node);
			codeWriter.markSymbolEnd(nodeSymbol);
		}
	}

	protected void emitStaticNode(TypeNode node)
	{
		final boolean frozen = node.isFrozen();

		// Only non-frozen static nodes must fit a short address; a frozen one gets its symbol
		// without the check.
		emitCheckedStore(codeWriter.nodeSymbol(node), !frozen);

		emitHeader(node);

		emitAccessors(node);

		// Must match the reservation in emitAccessors (24 frozen, 36 otherwise), or the next entry
		// would overlap or leave a gap.
		final int size = frozen ? 24 : 36;
		codeWriter.advance(size);
	}

	protected void emitVirtualNode(TypeNode node)
	{
		assert node.isFrozen();

		emitCheckedStore(codeWriter.nodeSymbol(node), false);

		emitHeader(node);

		emitTableEntries(node);

		codeWriter.advance(24);
	}

	private void emitHeader(TypeNode child)
	{
		// The header starts with an 8-byte invoke at offset 0, followed by the type reference at
		// offset 13 and the flags written through HeaderNodeLayout.
		emitInvoke(new NodeInvoke(context.getSymbolTable(), child), 0);

		codeWriter.writeTypeReference(13, child);

		final byte flags = computeFlags(child);
		emitFlags(child.getType(), flags);
	}

	private void emitFlags(Entity type, byte flags) {
		final SectionOutput codeOut = codeWriter;

		final int offset = 0;
		// Reserves 14 bytes at the current position; the flags and the optional array type are set
		// relative to that same position.
		final MemoryBlock data = allocateBuffer(14);
		final int atom = currentOffset();
		HeaderNodeLayout.setFlags(data, atom, flags);

		// The array-type field is filled only when the layout has one and the entity is an array
		// type; a relocation then points it at the array descriptor's symbol.
		if (HeaderNodeLayout.hasArrayTypeField()) {
			if (context.isArrayType(type)) {
				HeaderNodeLayout.setArrayType(data, atom, offset);

				final int rValue = HeaderNodeLayout.getArrayTypeOffset();
				codeOut.addRelocation(rValue, codeOut.symbolOf(context.getArrayTypes().descriptorOf(type)));
			}
		}

	}

	private void emitRelocation(Invoke invoke, int baseOffset, int symbolOffset) {
		final SectionOutput codeOut = codeWriter;

		final InvokeTarget target = invoke.getTarget();

		final Architecture architecture = Target.architecture;
		// Reserves 8 bytes for the invoke and lets the architecture prepare them at the entry
		// position plus baseOffset.
		architecture.prepareRelocation(codeOut.reserve(8), codeOut.getPosition() + baseOffset);
		final int relocationType = symbolOffset | architecture.getRelocationFlags();
		// Absolute architectures take a plain relocation. Others take a typed one whose type ORs
		// symbolOffset with the architecture flags. In both cases the relocation sits at
		// baseOffset plus the architecture's relocation offset, so a base of 0 and an architecture
		// offset of 2 give offset 2.
		if (architecture.isAbsolute()) {
			final int relocOffset = baseOffset + architecture.getRelocationOffset();
			codeOut.addRelocation(relocOffset, target.getSymbol(codeOut));
		}
		else {
			final int relocOffset = baseOffset + architecture.getRelocationOffset();
			codeOut.addRelocationWithType(relocOffset, target.getSymbol(codeOut), relocationType);
		}

		emitPatch(invoke, baseOffset);
	}

	private void emitPatch(Invoke entry, int baseOffset)
	{
		// Both hooks receive the same position, baseOffset plus the layout's invoke offset; they
		// are empty here, so patching happens only in an overriding subclass.
		final int writeOffset = baseOffset + HeaderNodeLayout.getInvokeOffset();
		onBeforeRelocate(entry, writeOffset);
		onAfterRelocate(entry, writeOffset);
	}

	protected void onBeforeRelocate(Invoke entry, int atom)
	{
	}

	protected void onAfterRelocate(Invoke entry, int atom)
	{

	}

	protected void emitTableEntries(TypeNode node) {
		final CodeSectionOutput codeOut = codeWriter;

		// A virtual node's table is 24 bytes, matching the advance(24) in emitVirtualNode. A char
		// 0 goes at the base and a constant id reference goes at offset 14.
		final MemoryBlock data = codeOut.reserve(24);
		final int atom = currentOffset();

		Memory.putChar(data, atom, (char) 0);
		codeOut.writeConstantIdReference(14, node);

		// Implementations are only referenced when the node has some
		final ClassEntity[] implementations = node.getImplementations();
		// With no implementations, offset 16 is neither cleared nor given a reference.
		if (implementations.length > 0)
		{
			VirtualNodeLayout.clearImplementations(data, atom, 0);
			codeOut.writeImplementationsReference(16, node);
		}
	}

	public int emitInvoke(Invoke invoke, int invokeOffset)
	{
		// The symbol offset is the first non-zero architecture offset among the target's symbol
		// ids.
		final int symbolOffset = nextNonZeroOffset(invoke.getTarget());
		emitRelocation(invoke, invokeOffset, symbolOffset);

		final int INVOKE_SIZE = 8;
		// Each invoke takes 8 bytes, so callers can chain: offset 0 returns 8, and 8 returns 16.
		final int nextInvokeOffset = invokeOffset + INVOKE_SIZE;
		return nextInvokeOffset;
	}

	public int emitInvokeWithOffset(Invoke invoke, int invokeOffset, int offset)
	{
		emitInvoke(invoke, invokeOffset);

		final SectionOutput codeOut = codeWriter;

		// Store the offset right after the invoke
		final MemoryBlock data = codeOut.reserve(12);
		final int offsetPosition = codeOut.getPosition() + invokeOffset + 8;
		Memory.putInt(data, offsetPosition, offset);

		return invokeOffset + 12;
	}

	private void emitCheckedStore(Symbol symbol, boolean forcedFit)
	{
		// A forced check throws link error 101 when the current position does not fit a short
		// address; otherwise the symbol is defined at the current position.
		if (forcedFit && !Target.architecture.fitsShortAddress(currentOffset()))
		{
			throw new LinkErrors().error(101, "");
		}
		else
		{
			codeWriter.defineSymbol(symbol);
		}
	}

	protected void emitDeclaration(MethodDeclaration declaration)
	{
		final CodeSectionOutput codeOut = codeWriter;

		final MethodEntity origin = declaration.getMethod();

		final int invokeIndex = 0;
		final MethodInvoke invokeDeclaration = new MethodInvoke(context.getSymbolTable(), origin);
		// The declaration's invoke also sits at offset 0, like a node header's.
		emitInvoke(invokeDeclaration, invokeIndex);

		// Declarations start from flag 1; a native one adds 0x40, giving 0x41.
		byte flags = 1;
		if (declaration.isNative()) {
			flags |= 0x40;
		}

		emitFlags(origin, flags);

		emitTarget(origin);

		// The symbol is defined after the fields are written, but the position has not moved yet,
		// so it still labels the entry's start.
		emitCheckedStore(codeOut.methodSymbol(origin), true);

		// Matches the 20 bytes reserved by emitTarget.
		codeOut.advance(20);
	}

	private void emitTarget(MethodEntity origin) {
		final MemoryBlock data = allocateBuffer(20);
		final int atom = currentOffset();
		final CodeSectionOutput codeOut = codeWriter;
		// An indexed method stores its index. Otherwise a symbol reference is written at offset
		// 16: the dispatcher when there are several targets, or the single target when there is
		// exactly one.
		if (origin.hasIndex())
		{
			DeclarationNodeLayout.setIndex(data, atom, origin.getIndex());
		}
		else
		{
			assert origin.hasTargets();

			final Symbol methodTarget;
			if (origin.getTargetCount() > 1)
			{
				methodTarget = codeOut.methodSymbol(origin.getDispatcher());
			}
			else
			{
				assert origin.getTargetCount() == 1;
				assert origin.hasTargets();
				methodTarget = codeOut.methodSymbol(origin.getSingleTarget());
			}

			DeclarationNodeLayout.clearTarget(data, atom, 0);
			codeOut.writeSymbolReference(16, methodTarget);
		}
	}

	private MemoryBlock allocateBuffer(int count)
	{
		final CodeSectionOutput codeOut = codeWriter;
		return codeOut.reserve(count);
	}

	private int currentOffset() {
		final CodeSectionOutput codeOut = codeWriter;
		// Reserving does not move the position, so this stays the entry's base until advance is
		// called.
		final int baseOffset = codeOut.getPosition();
		return baseOffset;
	}

	private void emitAccessors(TypeNode node)
	{
		final CodeSectionOutput codeOut = codeWriter;
		final MemoryBlock data = allocateBuffer(node.isFrozen() ? 24 : 36);

		final int atom = currentOffset();
		// File name (offset 20) and switch table (offset 16) references are written for every
		// static node, frozen or not.
		AccessTableLayout.clearFileName(data, atom, 0);
		codeOut.writeFileNameReference(20, node);

		AccessTableLayout.clearSwitchTable(data, atom, 0);
		codeOut.writeSwitchTableReference(16, node);

		// Only nodes that are not frozen get the full access table
		if (!node.isFrozen())
		{
			StaticAccessTableLayout.clearMethods(data, atom, 0);
			codeOut.writeMethodsReference(28, node);

			StaticAccessTableLayout.clearFields(data, atom, 0);
			codeOut.writeFieldsReference(30, node);

			final WellKnownNames names = context.getWellKnownNames();
			// The special method is looked up by the well-known name and descriptor; its field is
			// always cleared but only gets a reference at offset 32 when the method exists.
			final MethodNode specialMethod = node.findMethod(names.specialMethodName, names.specialMethodDescriptor);

			StaticAccessTableLayout.clearSpecialMethod(data, atom, 0);
			if (specialMethod != null)
			{
				codeOut.writeMethodReference(32, specialMethod);
			}

			StaticAccessTableLayout.clearAccessTable(data, atom, 0);
			codeOut.writeAccessTableReference(24, node);
		}
	}

	protected byte computeFlags(final TypeNode node)
	{
		// Frozen sets 0x04, virtual adds 0x02, a pure static node adds 0x20, and natives add 0x40.
		// A frozen virtual node with no special method and no natives gives 0x06.
		byte flags = node.isFrozen() ? (byte) 0x04 : (byte) 0;
		if (node.isVirtual())
		{
			flags |= 0x02;
		}
		if (node.isStatic() && isPureNode(node))
		{
			flags |= 0x20;
		}
		final WellKnownNames names = context.getWellKnownNames();
		final MethodNode specialMethod = node.findMethod(names.specialMethodName, names.specialMethodDescriptor);
		// A native special method sets 0x10, and only a non-native empty one sets 0x08; both are
		// never set together.
		if (specialMethod != null)
		{
			if (specialMethod.isNative())
			{
				flags |= 0x10;
			}
			else if (specialMethod.isEmpty())
			{
				flags |= 0x08;
			}
		}
		if (node.hasNativeMethods())
		{
			flags |= 0x40;
		}
		return flags;
	}

	private boolean isPureNode(final TypeNode node)
	{
		final WellKnownNames names = context.getWellKnownNames();
		ClassEntity type = node.getType();
		// Walk up the super types until the root class is reached
		while (type.getClassName() != names.rootClassName)
		{
			final TypeNode typeNode = context.resolveType(type);
			final MethodNode[] initializers = typeNode.getInitializers();
			int i = initializers.length;
			while (--i >= 0)
			{
				final MethodRef ref = initializers[i].getReference();
				// A single constructor or static initializer with the well-known name and
				// descriptor anywhere in the chain makes the node not pure.
				if ((ref.getName() == names.constructorName && ref.getDescriptor() == names.constructorDescriptor) || (ref.getName() == names.staticInitializerName && ref.getDescriptor() == names.staticInitializerDescriptor))
				{
					return false;
				}
			}
			type = typeNode.getSuperType();
			assert type != null;
		}
		return true;
	}

	private static int nextNonZeroOffset(InvokeTarget target)
	{
		int currentOffset;
		// Keeps drawing symbol ids from the target, each call advancing it, until the architecture
		// maps one to a non-zero offset.
		do
		{
			final int symbolId = target.nextSymbolId();
			currentOffset = lookupOffset(symbolId);
		}
		while (currentOffset == 0);
		return currentOffset;
	}

	private static int lookupOffset(int symbolId)
	{
		return Target.architecture.getOffset(symbolId);
	}

	/**
	 * Builder supplying nodes, declarations, the symbol table and the well-known names.
	 */
	protected final ImageBuilder context;
	/**
	 * Output shared by every emit method; its position is the base of the entry being written.
	 */
	protected final CodeSectionOutput codeWriter;
}
