/*
 * Tests the ROM image builder: each test adjusts the fixture fields, then builder() makes a fresh
 * unit, session and builder from them, and built() runs build and returns the session's reports.
 * JUnit makes a new instance per test, so changed fields never carry into another test, while
 * within one test each built() call sees the latest values.
 */
package com.bravetor.soar.codegen;

import static org.junit.Assert.*;

import com.is2t.image.model.Section;
import com.is2t.image.model.Symbol;
import com.bravetor.soar.Session;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.codegen.link.invoke.NodeInvoke;
import com.bravetor.soar.codegen.output.CodeSectionOutput;
import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.codegen.rom.MethodInfo;
import com.bravetor.soar.codegen.rom.MethodInfoBuilder;
import com.bravetor.soar.model.*;
import com.bravetor.soar.model.element.*;
import com.bravetor.soar.util.WellKnownNames;
import ist.arch.target.model.Architecture;
import ist.microjvm.config.Target;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RomImageBuilderTest
{
	/**
	 * Short names for flag sets; VIRTUAL | FROZEN is 2 | 4 = 6.
	 */
	private static final int STATIC = TypeNode.STATIC, VIRTUAL_FROZEN = TypeNode.VIRTUAL | TypeNode.FROZEN;

	private static ClassEntity type(final String name)
	{
		return new ClassEntity(name, EntityKind.CLASS);
	}

	private final ClassEntity object = type("java/lang/Object"), string = type("java/lang/String"), main = type("app/Main"),
			widget = type("app/Widget"), other = type("app/Other"), provider = type("app/Provider"), boot = type("sys/Boot");
	private final MethodEntity entry = new MethodEntity(main, "main", "([Ljava/lang/String;)V", false);
	private final MethodEntity helper = new MethodEntity(main, "helper", "()I", false);
	/**
	 * run and otherRun share a name and descriptor under different owners, which the method info
	 * test uses to check sharing by signature.
	 */
	private final MethodNode run = new MethodNode(new MethodEntity(widget, "run", "(Lapp/Widget;J)V", false), false, new byte[] {1, 2, 3});
	private final MethodNode otherRun = new MethodNode(new MethodEntity(other, "run", "(Lapp/Widget;J)V", false), false, new byte[] {4, 5, 6});
	private final MethodNode bootMain = new MethodNode(new MethodEntity(boot, "main", "([Ljava/lang/String;)V", false), true, new byte[0]);
	private final TypeNode stringNode = new TypeNode(string, object, 0);
	private TypeNode mainNode = new TypeNode(main, object, STATIC, new MethodNode(entry, true, new byte[] {9}));
	private final TypeNode widgetNode = new TypeNode(widget, object, VIRTUAL_FROZEN, run).setImplementations(other);
	private final TypeNode otherNode = new TypeNode(other, object, VIRTUAL_FROZEN, otherRun);
	private TypeNode providerNode = new TypeNode(provider, string, STATIC).setImplementations(widget);
	private final TypeNode bootNode = new TypeNode(boot, object, STATIC, bootMain);
	/**
	 * These fields and mainNode are not final and are read when builder() runs, so a test
	 * reassigns them before calling it.
	 */
	private TypeNode[] interned = {bootNode};
	private ClassEntity[] classTypes = {widget};
	private byte[] internedCode = {0x10, 0x20, 0x30};
	private Session session;
	private RomImageBuilder builder;

	{
		helper.setIndex(3);
	}

	/** A builder on a fresh unit, with the widget node and the helper declaration added as a caller would. */
	private RomImageBuilder builder()
	{
		final LinkUnit unit = new LinkUnit(new TypeNode[] {new TypeNode(object, null, 0), stringNode, mainNode, widgetNode, otherNode, providerNode},
				classTypes, new EntryPoint(entry), new InternedContent(interned, new MethodEntity[] {bootMain.getReference()}, internedCode));
		unit.setProvider(widget, provider);
		// A fresh session for each builder, so reports from an earlier build never show up in a
		// later one.
		session = new Session(new LayoutOptions(0x1000));
		builder = new RomImageBuilder(session, new WellKnownNames(), unit);
		builder.addNode(widgetNode);
		builder.addType(helper);
		return builder;
	}

	private List<String> built()
	{
		builder().build();
		return session.getReporter().getReports();
	}

	@Test
	public void buildsImageWithItsRelocationTable()
	{
		assertNull(builder().getBytes());
		builder.build();
		final byte[] image = builder.getBytes();
		final SectionOutput output = builder.getGeneratedCode().output;
		final List<SectionOutput.Relocation> relocations = output.getRelocations();
		final ByteBuffer bytes = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
		// The relocation table ends the image: a count word followed by 12 bytes per relocation,
		// so it starts 4 + 12 n bytes before the end. Its first entry holds 0x1000, the base given
		// to LayoutOptions, and then the pure nodes symbol address.
		final int table = image.length - 4 - 12 * relocations.size();
		assertEquals(relocations.size(), bytes.getInt(table));
		assertEquals(1, bytes.getInt(8));
		assertEquals(0x11302010, bytes.getInt(12));
		assertEquals(0x1000, bytes.getInt(table + 4));
		assertEquals(output.getPureNodesSymbol().address.value, bytes.getInt(table + 8));
		// Under the default architecture, absolute with flags 0, every relocation is expected to
		// have type 0.
		assertTrue(relocations.stream().allMatch(relocation -> relocation.type() == 0));
	}

	@Test
	public void entryNodeIsAddedOrExactlyOneProblemReported()
	{
		assertEquals(List.of(), built());
		assertTrue(Arrays.asList(builder.getNodes()).contains(mainNode));
		// Listing the entry's node among the interned nodes is expected to give report 61.
		interned = new TypeNode[] {bootNode, mainNode};
		assertEquals(List.of("main([Ljava/lang/String;)V: 61 app.Main"), built());
		// Resetting the interned nodes first means only the static initializer with null code,
		// left uncompiled, is reported, as 62.
		interned = new TypeNode[] {bootNode};
		mainNode.setInitializers(new MethodNode(new MethodEntity(main, "<clinit>", "()V", false), true, null));
		assertEquals(List.of("main([Ljava/lang/String;)V: 62 app.Main java.lang.Object"), built());
		// The new node adds FROZEN and keeps the methods but not the initializers, which start
		// empty again, so only report 63 remains.
		mainNode = new TypeNode(main, object, STATIC | TypeNode.FROZEN, mainNode.getMethods());
		assertEquals(List.of("main([Ljava/lang/String;)V: 63 app.Main"), built());
	}

	@Test
	public void everyCompiledNodeIsChecked()
	{
		// Both main and widget are class types and the provider is now frozen, so two reports are
		// expected, showing that checking goes on past the first failure.
		classTypes = new ClassEntity[] {main, widget};
		providerNode = new TypeNode(provider, string, STATIC | TypeNode.FROZEN).setImplementations(widget);
		assertEquals(List.of("70 app.Main app.Main", "71 app.Widget app.Provider app.Widget"), built());
	}

	@Test
	public void providerMustBeStaticNotFrozenWithThisNodeAsItsOnlyImplementation()
	{
		classTypes = new ClassEntity[] {widget};
		// Each bad provider breaks one rule (not static, two implementations, or the wrong
		// implementation), and each one alone must give report 71.
		for (final TypeNode bad: new TypeNode[] {
				new TypeNode(provider, string, VIRTUAL_FROZEN).setImplementations(widget),
				new TypeNode(provider, string, STATIC).setImplementations(widget, other),
				new TypeNode(provider, string, STATIC).setImplementations(other)})
		{
			providerNode = bad;
			assertEquals(List.of("71 app.Widget app.Provider app.Widget"), built());
		}
	}

	@Test
	public void internedContentIsKeptOut()
	{
		builder();
		// All of these belong to the interned content, so none should be added; only the helper
		// declaration from builder() counts.
		builder.addNode(bootNode);
		builder.addMember(boot);
		builder.addType(bootMain.getReference());
		builder.addCall(new CallSite(bootMain.getReference()));
		assertFalse(Arrays.asList(builder.getNodes()).contains(bootNode));
		assertEquals(1, builder.getDeclarations().length);
		assertNull(builder.resolve(bootNode));
		assertTrue(builder.isInternedEdge(bootMain) && builder.isKnownType(boot) && !builder.isInternedEdge(run));
		assertFalse(builder.isExternalReference(new NodeInvoke(builder.getSymbolTable(), bootNode)));
		assertTrue(builder.isExternalReference(new NodeInvoke(builder.getSymbolTable(), widgetNode)));
		// Only types listed in classTypes resolve; main is not listed, and neither is the widget
		// array name.
		assertTrue(builder.isResolvableType(widget) && !builder.isResolvableType(main) && !builder.isResolvableType(type("[Lapp/Widget;")));
	}

	@Test
	public void methodInfosAreWrittenOncePerSignature()
	{
		builder().addNode(otherNode);
		builder.build();
		final MethodInfo info = builder.getMethodFor(run);
		// otherRun has run's name and descriptor under another owner, so it gets the same method
		// info.
		assertSame(info, builder.getMethodFor(otherRun));
		final Symbol symbol = builder.getGeneratedCode().output.methodInfoSymbol(info);
		// code start, nodes, the one method info, tail, data
		assertEquals(5, builder.getGeneratedCode().output.getSectionList().size());
		assertEquals(1, builder.getGeneratedCode().output.getRelocations().stream().filter(relocation -> relocation.symbol() == symbol).count());
	}

	@Test
	public void methodInfoVariables()
	{
		final MethodInfo entryInfo = new MethodInfoBuilder(builder(), mainNode.getMethods()[0]).build();
		assertNull(entryInfo.receiver);
		assertEquals(0, entryInfo.variables.length);
		assertEquals(1, entryInfo.header);
		final MethodInfo runInfo = new MethodInfoBuilder(builder, run).build();
		assertEquals(widget, runInfo.receiver.type);
		assertEquals(1, runInfo.variables[0].start);
		assertEquals(4, runInfo.header);
		// A start of 256 does not fit a byte: 256 & ~0xFF is 0x100, so MethodInfoLayout refuses
		// it, and writeMethod is expected to throw with message 85.
		final MethodInfo tooFar = new MethodInfo(runInfo.signature, null, new MethodInfo.Variable[] {new MethodInfo.Variable(widget, 256, 1)}, 0);
		assertEquals("85", assertThrows(RuntimeException.class, () -> builder.writeMethod(new SectionOutput(new LayoutOptions(0)), tooFar)).getMessage());
	}

	@Test
	public void nodesDeclarationsAndInvokesGetTypedRelocations()
	{
		// Target.architecture is static, so it is swapped to a relative one with flags 0x100 only
		// for this build and restored in finally.
		Target.architecture = new Architecture(false, 0x100);
		try
		{
			built();
		}
		finally
		{
			Target.architecture = new Architecture(true, 0);
		}
		final SectionOutput output = builder.getGeneratedCode().output;
		assertEquals(List.of(0x104, 0x108, 0x10C, 0x110, 0x114), output.getRelocations().stream().map(SectionOutput.Relocation::type).filter(type -> type != 0).toList());
		// DeclarationNodeLayout writes the index at offset 16, and subtracting the 0x1000 base
		// turns the symbol address into an image offset, so the byte there is helper's index 3.
		assertEquals(3, builder.getBytes()[output.methodSymbol(helper).address.value - 0x1000 + 16]);
	}

	@Test
	public void invokeWithOffsetStoresTheOffsetAfterTheInvoke()
	{
		final CodeSectionOutput output = new CodeSectionOutput(new LayoutOptions(0));
		output.beginSection(SectionOutput.NODES_SECTION, 4, null);
		// Twelve bytes: the opcode word and zero address word that Architecture.prepareRelocation
		// writes, then the offset word.
		assertEquals(12, builder().createCodeWriter(output).emitInvokeWithOffset(new NodeInvoke(builder.getSymbolTable(), widgetNode), 0, 0x11223344));
		final ByteBuffer bytes = ByteBuffer.wrap(output.reserve(0).copy(0, 12)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(Architecture.CALL_OPCODE, bytes.getInt(0));
		assertEquals(0, bytes.getInt(4));
		assertEquals(0x11223344, bytes.getInt(8));
	}

	@Test
	public void staticNodeOffTheShortAddressRangeIsError101()
	{
		// 0x10000 bytes of interned code push what follows past the 0x10000 limit of
		// fitsShortAddress, and the build is expected to throw with message 101.
		internedCode = new byte[0x10000];
		assertEquals("101 ", assertThrows(RuntimeException.class, () -> built()).getMessage());
	}

	@Test
	public void relocatedMethodAndItsArrayBaseArePlacedInTheDataSection()
	{
		built();
		final SectionOutput output = builder.getGeneratedCode().output;
		final Section data = builder.getGeneratedCode().dataSection;
		final Symbol method = output.methodSymbol(otherRun.getReference());
		// The relocated method's symbol is expected at offset 4 of the data section, the node
		// method's symbol at 7, and the data section filled to 7.
		assertSame(data, method.section);
		assertEquals(4, method.offset);
		assertEquals(7, output.symbolOf(otherRun).offset);
		assertEquals(7, data.position);
		assertTrue(output.getSectionList().contains(data));
	}

	@Test
	public void computeFlagsBits()
	{
		final MethodCodeWriter writer = builder().createCodeWriter(new CodeSectionOutput(new LayoutOptions(0)));
		// A frozen virtual node with a native, uncompiled finalize is expected to give flags 0x56.
		assertEquals(0x56, writer.computeFlags(new TypeNode(widget, object, VIRTUAL_FROZEN, new MethodNode(new MethodEntity(widget, "finalize", "()V", true), false, null))));
		// A static node whose finalize is compiled but empty is expected to give 0x28.
		assertEquals(0x28, writer.computeFlags(new TypeNode(main, object, STATIC, new MethodNode(new MethodEntity(main, "finalize", "()V", false), false, new byte[0]))));
		// An uncompiled constructor on string, the provider's super type, still leaves the
		// provider's flags at 0.
		stringNode.setInitializers(new MethodNode(new MethodEntity(string, "<init>", "()V", false), false, null));
		assertEquals(0, writer.computeFlags(providerNode));
	}
}
