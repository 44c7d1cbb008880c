/*
 * Assembles a small link unit by hand, with five type nodes, one entry method and interned content
 * holding a boot node, then runs a ROM image build over it. Afterwards it prints the reports
 * collected by the session, the image size, the relocation count and the image as hex. The session
 * is made first because the builder takes it in its constructor. Nodes and the method declaration
 * are added before build, and the bytes are read only after build.
 */
import com.bravetor.soar.Session;
import com.bravetor.soar.codegen.RomImageBuilder;
import com.bravetor.soar.codegen.layout.LayoutOptions;
import com.bravetor.soar.model.*;
import com.bravetor.soar.model.element.*;
import com.bravetor.soar.util.WellKnownNames;

import java.util.HexFormat;

/** Builds a ROM image from a small link unit and prints what came back. */
public class BuildImage
{
	public static void main(final String[] args)
	{
		// Each type entity is made once, and the same object is reused below as node type, super
		// type and method owner.
		final ClassEntity object = type("java/lang/Object"), string = type("java/lang/String");
		final ClassEntity main = type("app/Main"), widget = type("app/Widget"), provider = type("app/WidgetProvider"), boot = type("sys/Boot");
		final MethodEntity entry = new MethodEntity(main, "main", "([Ljava/lang/String;)V", false);
		final MethodEntity helper = new MethodEntity(main, "helper", "()I", false);
		helper.setIndex(3);
		// The widget node carries two method nodes: run with three code bytes, and finalize with
		// no code.
		final TypeNode widgetNode = new TypeNode(widget, object, TypeNode.VIRTUAL | TypeNode.FROZEN | TypeNode.C_STRING_NAME,
				new MethodNode(new MethodEntity(widget, "run", "(Lapp/Widget;J)V", false), false, new byte[] {1, 2, 3}),
				new MethodNode(new MethodEntity(widget, "finalize", "()V", true), false, null));
		final TypeNode bootNode = new TypeNode(boot, object, TypeNode.STATIC);
		// The link unit gets five nodes, widget in the second array, the entry point and interned
		// content holding only the boot node.
		final LinkUnit unit = new LinkUnit(new TypeNode[] {
				new TypeNode(object, null, 0), new TypeNode(string, object, 0), widgetNode,
				new TypeNode(main, object, TypeNode.STATIC, new MethodNode(entry, true, new byte[] {9})),
				new TypeNode(provider, string, TypeNode.STATIC).setImplementations(widget)},
				new ClassEntity[] {widget}, new EntryPoint(entry),
				new InternedContent(new TypeNode[] {bootNode}, new MethodEntity[0], new byte[] {0x10, 0x20, 0x30}));
		unit.setProvider(widget, provider);

		// Base address 0x1000: the output lays its sections out from there.
		final Session session = new Session(new LayoutOptions(0x1000));
		final RomImageBuilder builder = new RomImageBuilder(session, new WellKnownNames(), unit);
		// Adding a node for a type already added is ignored, so the order of these calls decides
		// which node stays.
		builder.addNode(widgetNode);
		builder.addNode(bootNode);
		// Wraps helper in a method declaration that has no node of its own.
		builder.addType(helper);
		builder.build();

		final byte[] image = builder.getBytes();
		System.out.println("reports: " + session.getReporter().getReports());
		// Counts every relocation recorded in the output, before the layout filters them by
		// section.
		System.out.println("image: " + image.length + " bytes, " + builder.getGeneratedCode().output.getRelocations().size() + " relocations");
		// HexFormat.of() prints each byte as two lowercase hex digits with no separator.
		System.out.println(HexFormat.of().formatHex(image));
	}

	private static ClassEntity type(final String name)
	{
		return new ClassEntity(name, EntityKind.CLASS);
	}
}
