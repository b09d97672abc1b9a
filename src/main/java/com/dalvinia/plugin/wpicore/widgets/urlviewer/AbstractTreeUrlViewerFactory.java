/*
 * Adds an auto-expansion setting to URL viewer factories that build tree viewers. The level is
 * kept in the factory and applied both to each viewer it configures and to the viewer it currently
 * holds. Viewers built by this factory must be AbstractTreeUrlViewers, since both paths cast to
 * it.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

/** Factory for tree viewers; also replays the auto-expansion level onto each viewer it builds. */
public abstract class AbstractTreeUrlViewerFactory extends UrlViewerFactory
{
	protected AbstractTreeUrlViewerFactory(String name, String imagename, String id)
	{
		super(name, imagename, id);
	}

	@Override
	protected void configureViewer(UrlViewer viewer)
	{
		// The base configuration runs first, then the stored level, if any, is applied.
		super.configureViewer(viewer);
		// Set before any input arrives, so the first input is already expanded to this level.
		if (_auto_expansion_level != null)
			((AbstractTreeUrlViewer)viewer).setAutoExpansionLevel(_auto_expansion_level);
	}

	public void setAutoExpansionLevel(int level)
	{
		_auto_expansion_level = level;
		// The level is also pushed to the viewer already built, so a change takes effect without
		// rebuilding it.
		if (_viewer != null)
			((AbstractTreeUrlViewer)_viewer).setAutoExpansionLevel(level);
	}

	/** if null, the tree's default level is kept */
	private Integer _auto_expansion_level;
}
