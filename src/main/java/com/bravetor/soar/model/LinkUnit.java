/*
 * Bundles what the linker produced: the nodes, class types, entry point and interned content, all
 * fixed at construction. It also keeps a changeable map from a type to its provider, which callers
 * fill through setProvider and read through getProvider.
 */
package com.bravetor.soar.model;

import com.bravetor.soar.model.element.ClassEntity;

import java.util.HashMap;

/** What the linker hands to an image builder. */
public class LinkUnit
{
	public LinkUnit(final TypeNode[] nodes, final ClassEntity[] classTypes, final EntryPoint entryPoint, final InternedContent interned)
	{
		this.nodes = nodes;
		this.classTypes = classTypes;
		this.entryPoint = entryPoint;
		this.interned = interned;
	}

	public void setProvider(final ClassEntity type, final ClassEntity provider)
	{
		providers.put(type, provider);
	}

	/** The type's implementation provider, or null. */
	public ClassEntity getProvider(final ClassEntity type)
	{
		return providers.get(type);
	}

	public TypeNode[] getNodes()
	{
		return nodes;
	}

	public ClassEntity[] getClassTypes()
	{
		return classTypes;
	}

	public EntryPoint getEntryPoint()
	{
		return entryPoint;
	}

	public InternedContent getInterned()
	{
		return interned;
	}

	private final TypeNode[] nodes;
	private final ClassEntity[] classTypes;
	private final EntryPoint entryPoint;
	private final InternedContent interned;
	/**
	 * Keyed by ClassEntity equality, which compares interned names, so setting a provider twice
	 * for one type keeps only the last.
	 */
	private final HashMap<ClassEntity, ClassEntity> providers = new HashMap<>();
}
