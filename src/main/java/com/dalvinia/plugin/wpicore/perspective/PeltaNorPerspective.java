/*
 * Builds the initial page arrangement for this perspective: a navigator folder to the left of the
 * editor area, a status folder beneath that navigator, a tabbed folder of ten views below the
 * editor, and a standalone help view on the right. Folders are placed relative to one another by
 * their string ids, so "stat" can only be created after "left" exists.
 */
package com.dalvinia.plugin.wpicore.perspective;

import com.peltanor.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

public class PeltaNorPerspective implements IPerspectiveFactory
{
  public static final String ID = "com.dalvinia.plugin.wpicore.perspective.PeltaNorPerspective";

  private static final String HELP_VIEW_ID = "org.eclipse.help.ui.HelpView";


  public void createInitialLayout( IPageLayout layout )
  {
    layout.setEditorAreaVisible( true );
    // LEFT with 0.25 gives the new folder the left quarter of the space the editor area occupied.
    IFolderLayout left = layout.createFolder( "left", IPageLayout.LEFT, 0.25f,
      layout.getEditorArea() );
    left.addView( Navigator2.ID );

    // Placed relative to the "left" folder rather than the editor area, so it splits the navigator
    // column, with the navigator keeping the top 70%.
    IFolderLayout stat = layout.createFolder( "stat", IPageLayout.BOTTOM, 0.7f,
      "left" );
    stat.addView( "com.dalvinia.plugin.wpicore.status.StatusView" );

    IFolderLayout bottom = layout.createFolder( "bottom",
      IPageLayout.BOTTOM, 0.6f,
        layout.getEditorArea() );
    bottom.addView( "com.dalvinia.plugin.wpicore.content.ContentView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.headers.HeadersView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.errors.ErrorView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.view.fields.FieldsView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.playback.ReplayView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.actors.ActorsView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.view.search.SearchView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.view.servers.ServersView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.view.engines.EnginesView" );
    bottom.addView( "com.dalvinia.plugin.wpicore.view.statistics.StatisticsView" );

    // replace any existing help view placeholder with a standalone help view
    if (layout instanceof ModeledPageLayout)
    {
      ((ModeledPageLayout)layout).removePlaceholder(HELP_VIEW_ID);
    }

    // Passing true shows the view title, and the 0.7 ratio leaves the editor area 70% of its
    // width, so the help view takes the right 30%.
    layout.addStandaloneView(HELP_VIEW_ID, true, IPageLayout.RIGHT, 0.7f, layout.getEditorArea());
  }
}
