/*
 * Holds one pending change to a tool item: its text, its image or its enabled state, depending on
 * which constructor built the instance. execute() applies that change, skips it once the item is
 * disposed, and logs it when the update debug flag is on.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Utility class for setting ToolItem values from other threads. Each instance updates either the text, the image or
 * the enablement of the item. If _item is disposed then no update will occur.
 * 
 * @see AsyncUpdater
 */
public class ToolItemUpdate implements AsyncUpdateTarget
  {

    private ToolItem _item;


    public ToolItemUpdate(ToolItem button, String text)
      {
        _item = button;
        _text = text;
      }


    public ToolItemUpdate(ToolItem button, Image image)
      {
        _item = button;
        _image = image;
      }


    public ToolItemUpdate(ToolItem button, boolean enabled)
      {
        _item = button;
        _enabled = enabled;
      }


    @Override
    public void execute()
      {
        // SWT widgets throw when used after disposal, so an item that went away between queuing
        // and running is skipped silently.
        if (_item.isDisposed()) { return; }

        if (_text != null)
          {
            _item.setText(_text);
            if (_debug_updater)
              {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with: " + _text);
              }
          }
        if (_image != null)
          {
            _item.setImage(_image);
            if (_debug_updater)
              {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem with new image.");
              }
          }
        // _enabled is a boxed Boolean so that null can mean no enablement change was requested;
        // the text and image constructors leave it null.
        if (_enabled != null)
          {
            _item.setEnabled(_enabled);
            if (_debug_updater)
              {
                Debug.log.out("AsyncUpdater.processUpdate() - Updated toolitem state.");
              }
          }
      }

    private String _text = null;
    private Image _image = null;
    private Boolean _enabled;
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");

  }
