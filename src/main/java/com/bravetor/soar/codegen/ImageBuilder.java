/*
 * Drives the shared part of turning a link unit into an image and leaves the layout-specific steps
 * to subclasses. The constructor stores the session, names and unit, takes the layout options from
 * the session, and indexes the unit's nodes by type. Callers then add nodes, declarations and
 * method edges, and build runs a fixed sequence of write steps against one fresh
 * CodeSectionOutput. nodesByType serves type lookups, while preinternedTypes both removes
 * duplicate added nodes and answers isKnownType.
 */
package com.bravetor.soar.codegen;

import com.is2t.image.model.Symbol;
import com.bravetor.soar.Reporter;
import com.bravetor.soar.Session;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.codegen.link.invoke.MethodInvoke;
import com.bravetor.soar.codegen.link.invoke.SymbolTable;
import com.bravetor.soar.codegen.output.CodeSectionOutput;
import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.codegen.rom.ImageLayout;
import com.bravetor.soar.codegen.section.SectionWriter;
import com.bravetor.soar.model.ArrayTypes;
import com.bravetor.soar.model.CallSite;
import com.bravetor.soar.model.LinkUnit;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.TypeNode;
import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.MethodEntity;
import com.bravetor.soar.util.NameFormatter;
import com.bravetor.soar.util.WellKnownNames;
import com.bravetor.util.ObjectList;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Builds an image from a link unit: the caller adds what goes in, then calls build. Added nodes,
 * declarations and method edges are kept in the order they come.
 */
public abstract class ImageBuilder
{
	protected ImageBuilder(final Session session, final WellKnownNames names, final LinkUnit unit)
	{
		this.session = session;
		this.names = names;
		this.unit = unit;
		this.outputLayout = session.getLayoutOptions();
		// initialize runs inside this constructor, so an override runs before any subclass field
		// initializer or constructor body has run.
		initialize();
	}

	/** Runs every step of the build, in order. */
	public void build()
	{
		// The order matters: writeStart records its relocations at the current position, the code
		// writer is bound to the same output, and writeFooter locates the sections, so it must
		// follow every step that writes bytes or defines symbols.
		reportCall();
		prepare();
		final CodeSectionOutput output = createOutput();
		final MethodCodeWriter codeWriter = createCodeWriter(output);
		writeStart(output);
		writeCode(output);
		writeMethodEntry(output, codeWriter);
		writeMethodSection(output, codeWriter);
		writeTail(output);
		writeFooter(output);
		writeEnd(output);
	}

	protected void initialize()
	{
		registerNodes(unit.getNodes());
	}

	protected void registerNodes(final TypeNode[] nodes)
	{
		for (final TypeNode node: nodes)
		{
			// A later node with the same type replaces an earlier one in the map.
			nodesByType.put(node.getType(), node);
		}
	}

	public TypeNode resolveType(final ClassEntity type)
	{
		final TypeNode node = nodesByType.get(type);
		// The assert is checked only when assertions are enabled; otherwise a missing type returns
		// null here.
		assert node != null : type.getClassName();
		return node;
	}

	public TypeNode findNode(final ClassEntity type)
	{
		return nodesByType.get(type);
	}

	public LinkUnit getUnit()
	{
		return unit;
	}

	public Reporter getReporter()
	{
		return session.getReporter();
	}

	public NameFormatter getNames()
	{
		return session.getNames();
	}

	public WellKnownNames getWellKnownNames()
	{
		return names;
	}

	public SymbolTable getSymbolTable()
	{
		return symbolTable;
	}

	public ArrayTypes getArrayTypes()
	{
		return arrayTypes;
	}

	public boolean isArrayType(final Entity type)
	{
		return type.isArray();
	}

	public TypeNode[] getNodes()
	{
		return nodes.toArray(new TypeNode[0]);
	}

	public MethodDeclaration[] getDeclarations()
	{
		return declarations.toArray(new MethodDeclaration[0]);
	}

	/** Adds the node once; its type is pre-interned from then on. */
	public void addNode(final TypeNode node)
	{
		// HashSet.add returns false when the type is already present, so a second node for the
		// same type is dropped even if it is a different node object.
		if (preinternedTypes.add(node.getType()))
		{
			nodes.add(node);
		}
	}

	public void addMember(final ClassEntity member)
	{
		// The member must have a node in the unit, since it is found through resolveType.
		addNode(resolveType(member));
	}

	public void addType(final MethodEntity method)
	{
		declarations.add(new MethodDeclaration(method));
	}

	public void addMethodRef(final MethodNode method)
	{
		edges.add(method);
	}

	public void addCall(final CallSite call)
	{
		// A call adds the node of the type that owns its target method.
		addMember(call.getTarget().getOwner());
	}

	public boolean isPreinternedType(final Entity type)
	{
		return preinternedTypes.contains(type);
	}

	public boolean isKnownType(final Entity type)
	{
		return isPreinternedType(type);
	}

	public boolean isInternedEdge(final MethodNode edge)
	{
		// Always false here, so writeMethodSection writes every compiled edge unless a subclass
		// overrides this.
		return false;
	}

	/** The node's entry method, or null. */
	public MethodNode resolve(final TypeNode node)
	{
		// Matches on the entry method's name and descriptor only, so any method of the node with
		// that signature is returned.
		final MethodEntity entry = unit.getEntryPoint().getMethod();
		return node.findMethod(entry.getName(), entry.getDescriptor());
	}

	/**
	 * True when the walk up the super types from node reaches type and no node on the way before it
	 * has initializers.
	 */
	protected boolean isPureNodeOfType(TypeNode node, final ClassEntity type)
	{
		// Example: for Widget with super Object and type Object, Widget is not Object, has no
		// initializers and has a super, so the walk moves to Object, which matches and gives true.
		// Reaching a null super first gives false. The matching node's own initializers are not
		// checked.
		while (!node.getType().equals(type))
		{
			if (node.getInitializers().length > 0 || node.getSuperType() == null)
			{
				return false;
			}
			node = resolveType(node.getSuperType());
		}
		return true;
	}

	protected boolean isPureNodeOf(final TypeNode node, final TypeNode other)
	{
		return isPureNodeOfType(node, other.getType());
	}

	protected CodeSectionOutput createOutput()
	{
		return new CodeSectionOutput(outputLayout);
	}

	protected void prepare()
	{
	}

	/** The start: references to the pure nodes and end symbols, then the extra data flag. */
	protected void writeStart(final SectionOutput output)
	{
		// reserve does not move the position, so the flag at +8 and the relocations at 0 and 4 all
		// share one base; the flag is written as 4 little-endian bytes, 1 or 0.
		output.reserve(12).write(output.getPosition() + 8, hasExtraData() ? 1 : 0, 4);
		output.addRelocation(0, output.getPureNodesSymbol());
		output.addRelocation(4, output.getEndSymbol());
		output.advance(12);
	}

	protected void writeMethodEntry(final SectionOutput output, final MethodCodeWriter codeWriter)
	{
		// When the entry type's node has no method matching the entry signature, nothing is
		// emitted and the position stays where it is.
		final MethodNode entry = resolve(resolveType(unit.getEntryPoint().getType()));
		if (entry != null)
		{
			codeWriter.emitInvoke(new MethodInvoke(symbolTable, entry.getReference()), 0);
			// Moves the position 8 bytes past the invoke, so the method section starts after it.
			output.advance(8);
		}
	}

	/** The nodes, then each compiled edge placed by writeRelocation with its code's length as size. */
	protected void writeMethodSection(final CodeSectionOutput output, final MethodCodeWriter codeWriter)
	{
		codeWriter.emitMethod();
		// Edges are visited in the order addMethodRef received them.
		for (final MethodNode edge: edges)
		{
			if (edge.isCompiled() && !isInternedEdge(edge))
			{
				final Symbol method = output.methodSymbol(edge.getReference());
				// Example: an edge with 3 code bytes gets a method symbol of size 3.
				method.size = edge.getCode().length;
				writeRelocation(output, edge.getCode(), 4, method, output.symbolOf(edge));
			}
		}
	}

	protected void writeTail(final SectionOutput output)
	{
		createSectionWriter(output, 4).write();
	}

	protected void writeFooter(final SectionOutput output)
	{
		// Assigns addresses to the sections and defined symbols, from the base address.
		output.locate();
	}

	protected void writeEnd(final SectionOutput output)
	{
	}

	protected abstract ImageLayout createLayout(LayoutOptions options);

	protected abstract MethodCodeWriter createCodeWriter(CodeSectionOutput output);

	protected abstract SectionWriter createSectionWriter(SectionOutput output, int alignment);

	protected abstract void reportCall();

	protected abstract void writeCode(SectionOutput output);

	protected abstract void writeRelocation(SectionOutput output, byte[] bytecode, int alignment, Symbol method, Symbol arrayBase);

	public abstract boolean hasExtraData();

	public abstract boolean hasMethod(ClassEntity type);

	/**
	 * Taken from the session at construction; createOutput passes it to every output.
	 */
	protected final LayoutOptions outputLayout;
	private final Session session;
	private final WellKnownNames names;
	private final LinkUnit unit;
	private final SymbolTable symbolTable = new SymbolTable();
	private final ArrayTypes arrayTypes = new ArrayTypes();
	/**
	 * Filled only from the unit's nodes, in initialize.
	 */
	private final HashMap<ClassEntity, TypeNode> nodesByType = new HashMap<>();
	/**
	 * Types already added through addNode; isKnownType reads this set.
	 */
	private final HashSet<Entity> preinternedTypes = new HashSet<>();
	private final ObjectList<TypeNode> nodes = new ObjectList<>();
	private final ObjectList<MethodDeclaration> declarations = new ObjectList<>();
	private final ObjectList<MethodNode> edges = new ObjectList<>();
}
