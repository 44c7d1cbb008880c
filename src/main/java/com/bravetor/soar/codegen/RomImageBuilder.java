/*
 * Builds a ROM image from a link unit on top of ImageBuilder. Entities from the unit's interned
 * content (node types and methods) are kept in one list, and every add, resolve and reporting
 * override stops early for them. ROM-specific layout, section writer and method code writer are
 * plugged in through factory overrides. During writing, the interned bytecode goes out as one data
 * chunk. Method info records for the compiled (pre-interned) node hierarchies are written once per
 * signature, and relocation symbols are placed in the generated code's data section, which is
 * appended at the end. createOutput must run before getGeneratedCode, and prepare before
 * writeMethodSection, because each sets the state the later one asserts.
 */
package com.bravetor.soar.codegen;

import com.image.output.api.ImageProducer;
import com.is2t.image.model.Address;
import com.is2t.image.model.DataChunk;
import com.is2t.image.model.Section;
import com.is2t.image.model.Symbol;
import com.is2t.image.values.IntValue;
import com.is2t.vm.layout.method.MethodInfoLayout;
import com.bravetor.soar.Reporter;
import com.bravetor.soar.Session;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.codegen.link.invoke.InvokeTarget;
import com.bravetor.soar.codegen.output.CodeSectionOutput;
import com.bravetor.soar.codegen.output.SectionOutput;
import com.bravetor.soar.codegen.rom.GeneratedCode;
import com.bravetor.soar.codegen.rom.ImageLayout;
import com.bravetor.soar.codegen.rom.MethodInfo;
import com.bravetor.soar.codegen.rom.MethodInfoBuilder;
import com.bravetor.soar.codegen.rom.MethodKey;
import com.bravetor.soar.codegen.rom.RomImageLayout;
import com.bravetor.soar.codegen.rom.RomMethodCodeWriter;
import com.bravetor.soar.codegen.section.RomSectionWriter;
import com.bravetor.soar.codegen.section.SectionWriter;
import com.bravetor.soar.loader.LoaderErrors;
import com.bravetor.soar.loader.memory.MemoryBlock;
import com.bravetor.soar.loader.strings.StringEncoder;
import com.bravetor.soar.model.CallSite;
import com.bravetor.soar.model.EntryPoint;
import com.bravetor.soar.model.InternedContent;
import com.bravetor.soar.model.LinkUnit;
import com.bravetor.soar.model.MethodNode;
import com.bravetor.soar.model.TypeNode;
import com.bravetor.soar.model.element.ClassEntity;
import com.bravetor.soar.model.element.Entity;
import com.bravetor.soar.model.element.EntityKind;
import com.bravetor.soar.model.element.MethodEntity;
import com.bravetor.soar.util.Alignment;
import com.bravetor.soar.util.ByteStringBuilder;
import com.bravetor.soar.util.NameFormatter;
import com.bravetor.soar.util.WellKnownNames;
import com.bravetor.util.ObjectList;

import java.util.HashMap;

public class RomImageBuilder
		extends ImageBuilder
		implements ImageProducer
{
	/**
	 * Creates a new builder for generating a ROM image from the specified unit.
	 */
	public RomImageBuilder(final Session session, final WellKnownNames names, final LinkUnit unit)
	{
		super(session, names, unit);
		// The layout is created through the overridable createLayout, here a RomImageLayout bound
		// to this builder.
		this.imageLayout = createLayout(outputLayout);

		final InternedContent program = unit.getInterned();

		// Node types and method entities share one list, so isInterned answers for both kinds.
		for (final TypeNode node: program.getNodes())
		{
			internedTypes.add(node.getType());
		}

		for (final MethodEntity method: program.getMethods())
		{
			internedTypes.add(method);
		}

		// Fresh entities for the object and string type names; they are used as reference types in
		// the compatibility checks of reportCall and verifyNodes.
		this.objectType = new ClassEntity(
				names.objectTypeName,
				EntityKind.CLASS);
		this.stringType = new ClassEntity(
				names.stringTypeName,
				EntityKind.CLASS);

		methodCache = new HashMap<MethodKey, MethodInfo>();
	}

	@Override
	@SOAR2R.lang.annotation.Nullable
	public byte[] getBytes()
	{
		return imageLayout.toBytes();
	}

	@Override
	protected ImageLayout createLayout(LayoutOptions outputLayout)
	{
		return new RomImageLayout(this, outputLayout);
	}

	@Override
	protected CodeSectionOutput createOutput()
	{
		final CodeSectionOutput o = super.createOutput();
		// Generated code is created as a side effect of building the output and wraps that same
		// output.
		this.generatedCode = new GeneratedCode(o);
		return o;
	}

	public GeneratedCode getGeneratedCode()
	{
		final GeneratedCode generatedCode = this.generatedCode;
		assert generatedCode != null;
		return generatedCode;
	}

	@Override
	protected void initialize()
	{
		super.initialize();

		// Interned nodes are registered only after the base initialisation has run.
		registerNodes(getUnit().getInterned().getNodes());
	}

	@Override
	public LinkUnit getUnit()
	{
		return super.getUnit();
	}

	public boolean isInterned(final Entity type)
	{
		return internedTypes.contains(type);
	}

	@Override
	public boolean isInternedEdge(final MethodNode edge)
	{
		if (isInterned(edge.getReference().getOwner()))
		{
			return true;
		}

		return super.isInternedEdge(edge);
	}

	@Override
	public boolean isPreinternedType(final Entity type)
	{
		if (isInterned(type))
		{
			return true;
		}

		return super.isPreinternedType(type);
	}

	@Override
	public boolean hasExtraData()
	{
		return getUnit().getInterned().hasExtraCode();
	}

	public boolean isExternalReference(final InvokeTarget reference)
	{
		// A target is external whenever its owner type is not in the interned list.
		return !internedTypes.contains(reference.getOwnerType());
	}

	@Override
	protected MethodCodeWriter createCodeWriter(final CodeSectionOutput codeWriter)
	{
		return new RomMethodCodeWriter(this, codeWriter);
	}

	@Override
	public void addNode(final TypeNode origin)
	{
		final ClassEntity node = origin.getType();

		if (isInterned(node))
		{
			return;
		}

		// Read before super.addNode, because the base call is expected to make the type
		// pre-interned, as the assert below checks.
		final boolean preinterned = isPreinternedType(node);

		super.addNode(origin);

		// A newly added node also brings in the hierarchy of its provider
		if (!preinterned)
		{
			assert isPreinternedType(node);

			final ClassEntity provider = getUnit().getProvider(node);
			if (provider != null)
			{
				registerHierarchy(origin);
				addMember(provider);
			}
		}
	}

	private void registerHierarchy(final TypeNode origin)
	{
		assert origin.isVirtual();
		assert origin.getInitializers().length == 0;
		// Registers a method ref for each method, then recurses into each implementation, so the
		// whole implementation tree is covered.
		for (MethodNode method: origin.getMethods())
		{
			addMethodRef(method);
		}

		for (ClassEntity secondaryType : origin.getImplementations())
		{
			registerHierarchy(resolveType(secondaryType));
		}
	}

	@Override
	public void addType(final MethodEntity method)
	{
		if (isInterned(method))
		{
			return;
		}

		super.addType(method);
	}

	@Override
	public void addMember(final ClassEntity member)
	{
		if (isInterned(member))
		{
			return;
		}

		super.addMember(member);
	}

	@Override
	public void addMethodRef(final MethodNode method)
	{
		if (isInterned(method.getReference().getOwner()))
		{
			return;
		}

		super.addMethodRef(method);
	}

	@Override
	public void addCall(final CallSite call)
	{
		if (isInterned(call.getTarget().getOwner()))
		{
			return;
		}

		super.addCall(call);
	}

	@Override
	@SOAR2R.lang.annotation.Nullable
	public MethodNode resolve(final TypeNode node)
	{
		if (isInterned(node.getType()))
		{
			return null;
		}

		return super.resolve(node);
	}

	@Override
	protected void reportCall()
	{
		final Reporter warnings = getReporter();
		final EntryPoint entryPoint = getUnit().getEntryPoint();
		final ClassEntity clazz = entryPoint.getType();
		final String className = getNames().format(clazz);
		final String methodDescriptor = entryPoint.getMethod().toDescriptor();

		// Four outcomes: an interned main type is reported, a static non-frozen type pure against
		// Object is added, any other static non-frozen type is reported as incompatible, and
		// everything else is reported as invalid.
		if (isInterned(clazz))
		{
			warnings.reportFor(
					methodDescriptor,
					new LinkErrors().mainTypeInterned(className));
			return;
		}

		final TypeNode entryNode = resolveType(clazz);

		if (entryNode.isStatic() && !entryNode.isFrozen())
		{
			// If no Object node is found, the compatibility check fails and the incompatible
			// report follows.
			final TypeNode objectNode = findNode(objectType);

			if ((objectNode != null) &&
					isPureNodeOf(entryNode, objectNode))
			{
				addNode(entryNode);
				return;
			}

			final String objectTypeName = getNames().format(objectType);

			warnings.reportFor(
					methodDescriptor,
					new LinkErrors().mainTypeNotCompatible(className, objectTypeName));
			return;
		}

		warnings.reportFor(
				methodDescriptor,
				new LinkErrors().mainTypeInvalid(className));
	}

	public boolean isResolvableType(final Entity type)
	{
		// The cast is reached only for non-array types, thanks to the short-circuit.
		return (type.isArray() == false) && hasMethod((ClassEntity)type);
	}

	@Override
	public boolean hasMethod(final ClassEntity type)
	{
		// A type counts as having a method only when the unit names a provider for it.
		return getUnit().getProvider(type) != null;
	}

	@Override
	protected void prepare()
	{
		super.prepare();

		// Keep the pre-interned nodes for writing.
		final ObjectList<ClassEntity> nodes = new ObjectList<ClassEntity>();
		for (ClassEntity node: getUnit().getClassTypes())
		{
			if (isPreinternedType(node))
			{
				nodes.add(node);
			}
		}

		this.compiledNodes = nodes.toArray(new ClassEntity[nodes.size()]);
		verifyNodes();
	}

	public ClassEntity[] getCompiledNodes()
	{
		final ClassEntity[] compiledNodes = this.compiledNodes;
		assert compiledNodes != null;
		return compiledNodes;
	}

	@Override
	protected SectionWriter createSectionWriter(final SectionOutput output, final int geometry)
	{
		return new RomSectionWriter(this, output, geometry);
	}

	@Override
	protected void writeStart(final SectionOutput output)
	{
		// Opens a 4-byte aligned code-start section with no symbol before the base start is
		// written.
		output.beginSection(output.getSectionKinds().getCodeStart(), 4, null);

		super.writeStart(output);
	}

	@Override
	protected void writeCode(final SectionOutput output)
	{
		final byte[] byteCode = getUnit().getInterned().getCode();
		// The whole interned bytecode becomes a single chunk whose length is the array's length.
		final DataChunk dataChunk = new DataChunk(GeneratedCode.SECTION_TYPE, 3, 0, new IntValue(0), byteCode.length, 0, byteCode);
		output.addChunk(dataChunk);
	}

	@Override
	protected void writeMethodEntry(final SectionOutput output, final MethodCodeWriter codeWriter)
	{
		super.writeMethodEntry(output, codeWriter);
		// Closes the current section once the base entry has been written.
		output.endSection();
	}

	@Override
	protected void writeTail(final SectionOutput output)
	{
		output.beginSection(output.getTailKind(), 4, null);
		super.writeTail(output);
		output.endSection();
	}

	@Override
	protected void writeMethodSection(final CodeSectionOutput output, final MethodCodeWriter codeWriter)
	{
		super.writeMethodSection(output, codeWriter);
		// The generated code is handed to the layout before the method infos for the compiled
		// nodes are written.
		imageLayout.addCode(getGeneratedCode());

		final ClassEntity[] nodes = getCompiledNodes();
		writeNodes(output, nodes);
	}

	@Override
	protected void writeFooter(final SectionOutput output)
	{
		super.writeFooter(output);

		// The generated code's base symbol takes the address of the current section symbol, which
		// must already be assigned.
		final Symbol symbol = getGeneratedCode().baseSymbol;
		final Address address = output.getSectionSymbol().address;
		assert address != null;
		symbol.setAddress(address);
	}

	private void writeNodes(final SectionOutput mts, final ClassEntity[] nodes)
	{
		for (ClassEntity node: nodes)
		{
			writeNode(mts, node);
		}
	}

	private void writeNode(final SectionOutput mts, final ClassEntity virtualNode)
	{
		// Writes every method of the node, then descends into each implementation the same way.
		final TypeNode originNode = resolveType(virtualNode);
		for (final MethodNode method: originNode.getMethods())
		{
			writeMethodOnce(mts, method);
		}

		writeNodes(mts, originNode.getImplementations());
	}

	private void writeMethodOnce(final SectionOutput mts, final MethodNode method)
	{
		// A MethodInfo is built for every visit, but only the first one for a signature is stored
		// and written; repeats found through shared hierarchies are skipped.
		final MethodInfo target = (new MethodInfoBuilder(this, method)).build();
		final MethodKey signature = target.signature;

		// Each method info is written only once.
		if (methodCache.get(signature) == null)
		{
			methodCache.put(signature, target);
			writeMethod(mts, target);
		}
	}

	public void writeMethod(final SectionOutput mts, final MethodInfo target)
	{
		final Symbol infoSymbol = mts.methodInfoSymbol(target);
		mts.beginSection(SectionOutput.METHOD_INFO_SECTION,
				4, infoSymbol);

		final MethodKey method = target.signature;

		assert StringEncoder.HEADER_SIZE == 24;

		// The stored name is the method name followed directly by its descriptor, encoded by
		// StringEncoder.
		final byte[] name = (new ByteStringBuilder()).append(method.getName()).append(method.getDescriptor()).toByteArray();

		final byte[] encoded = StringEncoder.encode(name);

		final MethodInfo.Variable[] variables = target.variables;
		final int length = variables.length;
		// The record size depends only on the variable count, and all fields are set relative to
		// the current position.
		final int size = MethodInfoLayout.sizeOf(length);
		final MemoryBlock data = mts.reserve(size);
		final int baseIndex = mts.getPosition();

		final MethodInfo.Variable localVars = target.receiver;
		final int receiverStart;
		final int receiverSize;
		// Without a receiver, start and size are both 0 and no receiver type relocation is added.
		if (localVars == null)
		{
			receiverStart = 0;
			receiverSize = 0;
		}
		else
		{
			final Entity receiverType = localVars.type;

			mts.addRelocation(MethodInfoLayout.getReceiverTypeOffset(), mts.typeSymbol(receiverType));

			receiverStart = localVars.start;
			receiverSize = localVars.size;
		}

		// A failed receiver or variable store raises loader error 85 and aborts the record.
		if (!MethodInfoLayout.setReceiver(data, baseIndex, length, receiverStart, receiverSize))
		{
			throw new LoaderErrors().error(85);
		}

		MethodInfoLayout.setHeader(data, baseIndex, target.header, length);

		int i = -1;
		// Each variable i gets a type relocation at its own layout offset, so with two variables
		// offsets 0 and 1 are used.
		while (++i < length)
		{
			final MethodInfo.Variable variable = variables[i];
			final Entity type = variable.type;

			mts.addRelocation(MethodInfoLayout.getVariableTypeOffset(i), mts.typeSymbol(type));

			if (!MethodInfoLayout.setVariable(data, baseIndex, length, i, variable.start, variable.size))
			{
				throw new LoaderErrors().error(85);
			}
		}

		// The encoded name goes at the name offset, which depends on the variable count.
		data.write(encoded, 0, baseIndex + MethodInfoLayout.getNameOffset(length), encoded.length);

		mts.advance(size);

		mts.endSection();
	}

	protected void verifyNodes()
	{
		// Problems are reported, not thrown, so every compiled node is checked.
		final ClassEntity[] nodes = getCompiledNodes();

		for (ClassEntity node: nodes)
		{
			final TypeNode originNode = resolveType(node);

			if (!originNode.isVirtual())
			{
				final NameFormatter names = getNames();

				final Reporter reporter = getReporter();
				reporter.report(new LinkErrors().nodeNotVirtual(
						names.format(originNode.getType()),
						node.origin.describe(names)));
			}
			else
			{
				final ClassEntity providerNode = getUnit().getProvider(node);

				assert providerNode != null;

				final TypeNode originProviderNode = resolveType(providerNode);

				// The provider must be a static, non frozen node whose only implementation is this node
				final ClassEntity[] subtypes = originProviderNode.getImplementations();
				// The provider must be static, non-frozen and pure against the string type, and
				// must have exactly one implementation, equal to this node.
				if (!originProviderNode.isStatic()
				    || originProviderNode.isFrozen()
				    || !isPureNodeOfType(originProviderNode, stringType)
				    || subtypes.length != 1
				    || !subtypes[0].equals(node))
				{
					final NameFormatter names = getNames();
					final Reporter reporter = getReporter();
					reporter.report(new LinkErrors().invalidImplementationProvider(
							names.format(node),
							names.format(providerNode),
							node.origin.describe(names)));
				}
			}
		}
	}

	public MethodInfo getMethodFor(final MethodNode method)
	{
		assert isKnownType(method.getReference().getOwner());
		assert method.isCompiled();
		// Only signatures stored by writeMethodOnce are found, so this must follow
		// writeMethodSection for the method's hierarchy.
		final MethodInfo target = methodCache.get(
				new MethodKey(method.getReference()));
		assert target != null;
		return target;
	}

	@Override
	public boolean isKnownType(final Entity type)
	{
		if (super.isKnownType(type))
		{
			return true;
		}

		// A type the base does not know is still known if it is a non-array class with a provider.
		if (isResolvableType(type))
		{
			return true;
		}

		return false;
	}

	@Override
	protected void writeRelocation(final SectionOutput output, final byte[] bytecode, final int offset, final Symbol method, final Symbol arrayBase)
	{
		final Section relocator = getGeneratedCode().dataSection;

		// Place the first symbol at an aligned position and the second one right after it
		final int relocPos = Alignment.align(relocator.position, offset);

		relocator.position = relocPos + method.size;

		output.setOffset(method, relocPos);

		output.setSection(method, relocator);

		output.setOffset(arrayBase, relocator.position);

		output.setSection(arrayBase, relocator);
	}

	@Override
	protected void writeEnd(final SectionOutput output)
	{
		super.writeEnd(output);

		final Section relocator = getGeneratedCode().dataSection;

		// After the base end, the data section is added to both the section list and the
		// relocation list.
		output.addSection(relocator, output.getSectionList());
		output.addSection(relocator, output.getRelocationList());
	}

	/**
	 * Interned node types and methods, checked with contains.
	 */
	private final ObjectList<Entity> internedTypes = new ObjectList<>();
	private final ImageLayout imageLayout;
	@SOAR2R.lang.annotation.Nullable
	private GeneratedCode generatedCode;
	private final ClassEntity objectType, stringType;
	@SOAR2R.lang.annotation.Nullable
	private ClassEntity[] compiledNodes;
	/**
	 * Method infos keyed by signature; it both stops duplicate writes and serves getMethodFor.
	 */
	private final HashMap<MethodKey, MethodInfo> methodCache;

}
