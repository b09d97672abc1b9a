/*
 * Shows validation rules as a checkbox table for a dialog page and keeps each rule's enabled flag
 * in step with its check mark. The constructor sets up a checkbox-style TableManager with this
 * object as its listener. createTable then builds the two columns and attaches a check-state
 * responder, and resetTable loads the rows from _validators and ticks the enabled ones. The table
 * pulls rows, cell text and icons back through the TableManagerListener callbacks; getElements,
 * getText and getImage carry the content, and most other callbacks do nothing. Unchecking a
 * status-code rule makes the page show advice instead of its default message.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRuleList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;

public class ValidationRuleTableHandler implements TableManagerListener
{

   // Column Constants
   public static final int COLUMN_CONTENT = 0;
   /**
    * Column indices double as positions in TABLE_PROPERTIES, so createSingleColumnData builds each
    * title key as ValidationRuleTableHandler.content or ValidationRuleTableHandler.iserror.
    */
   public static final int COLUMN_IS_ERROR = 1;

   // Column property names
   public static final String[] TABLE_PROPERTIES = {"content", "iserror"};


   /**
    * Returns a string describing why the file used by our validator is unloadable
    * @param e The error which caused the load to fail
    * @return A string describing the reason that the file used by our validator is unloadable
    */
   public String getFileLoadFailureMessage(final Exception e)
   {
      // The exception goes only to the debug log; the returned text names just the source of the
      // preferences file held by _validators, not the exception details.
      Debug.log.out("GlobalValidatorPreferencePage.performDefaults()", e);
      return TextFactory.getText("ValidationRuleTableHandler.load_error_message", new Object[]{_validators._prefs_file.getSource()});
   }


   public final TableManager _table_manager;
   /**
    * Starts empty and is the single source for the table rows, the initial check marks and the
    * status-code scan in updateMessage.
    */
   public final ValidationRuleList _validators = new ValidationRuleList();

   private final ISharedImages _image_cache;

   /**
    * May be null when the one-argument constructor is used; otherwise it is told of each check
    * change after the rule itself has been updated.
    */
   final ICheckStateListener _rule_enable_change_listener;

   public ValidationRuleTableHandler(IWorkbench workbench)
   {
      this(workbench, null);
   }

   public ValidationRuleTableHandler(IWorkbench workbench, ICheckStateListener rule_enable_change_listener)
   {
      super();

      _table_manager = new TableManager(this);
      _table_manager.setCheckboxStyle(true);
      _table_manager.excludeBaseStyle(SWT.VIRTUAL);

      _image_cache = workbench.getSharedImages();
      _rule_enable_change_listener = rule_enable_change_listener;
   }

   public Table createTable(final Composite parent, DialogPage dialog_page, IMessageProvider default_message_provider)
   {
      Table t = _table_manager.createTable(parent,
                                           createColumnData(parent),
                                           SWT.SINGLE | SWT.BORDER,
                                           false);

      CheckboxTableViewer viewer = getViewer();
      viewer.setColumnProperties(TABLE_PROPERTIES);

      // The responder's constructor already sets the page message, so the page gets its first
      // message at table creation, based on whatever rules _validators holds at that moment.
      viewer.addCheckStateListener(new RuleEnableRequestResponder(dialog_page, default_message_provider));

      return t;
   }

   class RuleEnableRequestResponder implements ICheckStateListener
   {

      private final DialogPage _page;
      private final IMessageProvider _default_message;


      public RuleEnableRequestResponder(DialogPage page, IMessageProvider default_message)
      {
         _page = page;
         _default_message = default_message;

         updateMessage();
      }

      public void checkStateChanged(final CheckStateChangedEvent evt)
      {
         // Rows come from getElements, which hands out the ValidationRule objects themselves, so
         // the element is the rule to change.
         ValidationRule rule = (ValidationRule) evt.getElement();
         // The check state is written straight into the shared rule object; nothing is persisted
         // here.
         rule.setEnabled(evt.getChecked());

         // Only changes to a default rule can affect the page message.
         if (rule.isDefault())
         {
            updateMessage();
         }

         if (_rule_enable_change_listener != null)
         {
            _rule_enable_change_listener.checkStateChanged(evt);
         }
      }

      /**
       * Starts from the default provider's message and type, or from no message with INFORMATION
       * type if there is no provider. Any disabled StatusCodeValidationRule then overrides it with
       * the advice text. For example, a default warning plus one unchecked status-code rule ends
       * as the advice with INFORMATION type.
       */
      private void updateMessage()
      {
         String msg = null;
         int type = IMessageProvider.INFORMATION;

         if (_default_message != null)
         {
            msg = _default_message.getMessage();
            type = _default_message.getMessageType();
         }

         for (ValidationRule vr : _validators.getList())
         {
            if (vr instanceof StatusCodeValidationRule)
            {
               if (!vr.getEnabled())
               {
                  msg = TextFactory.getText("ValidationRuleTableHandler.status_code_advised");
                  type = IMessageProvider.INFORMATION;
               }
            }
         }

         _page.setMessage(msg, type);
      }

   }


   public void resetTable()
   {
      CheckboxTableViewer viewer = getViewer();
      viewer.setSelection(StructuredSelection.EMPTY);
      _table_manager.setInput(getElements());

      // initialize row check marks
      Collection<ValidationRule> rules = _validators.getList();
      Collection<ValidationRule> enabled_rules = new ArrayList<ValidationRule>(rules.size());
      for (ValidationRule rule : rules)
      {
         if (rule.getEnabled())
         {
            enabled_rules.add(rule);
         }
      }
      // setCheckedElements replaces every check mark, so rules left out of the array end
      // unchecked; with no enabled rules every row is cleared.
      viewer.setCheckedElements(enabled_rules.toArray());
   }

   public CheckboxTableViewer getViewer()
   {
      // The cast holds because the constructor switched the manager to checkbox style.
      return (CheckboxTableViewer) _table_manager.getViewer();
   }


   /**
    * Sets up the table column data
    *
    * @param parent the SWT owner
    * @return the array of column data
    */
   private static ColumnData[] createColumnData(final Composite parent)
   {
      ColumnData[] column_data = null;

      // Determine how big the table needs to be.
      // Use the title with the largest string length.
      GC gc = new GC (parent);
      try
      {
         gc.setFont(JFaceResources.getDialogFont());
         FontMetrics fontMetrics = gc.getFontMetrics();

         // The content column asks for at least 25 characters and the is-error column for the
         // longer of its two labels. createSingleColumnData then widens either one to fit its
         // title.
         column_data = new ColumnData[]
            {
               createSingleColumnData(COLUMN_CONTENT, 25, fontMetrics),
               createSingleColumnData(COLUMN_IS_ERROR, Math.max(IS_ERROR.length(), IS_NOT_ERROR.length()), fontMetrics)
            };
      }
      finally
      {
         // The GC holds a native graphics resource, so it is released in finally even if getting
         // the font or building the columns throws.
         gc.dispose();
      }

      return column_data;
   }

   private static ColumnData createSingleColumnData(int column, int size, FontMetrics font_metrics)
   {
      String title = TextFactory.getText("ValidationRuleTableHandler." + TABLE_PROPERTIES[column]);
      // Width is the larger of the minimum and the title length, plus 4 characters, converted to
      // pixels with the dialog font. For example, a minimum of 25 and a 7-character title gives 29
      // characters. The same pixel value is passed as both size arguments of ColumnData.
      size = Dialog.convertWidthInCharsToPixels(font_metrics, Math.max(size, title.length()) + 4);
      return new ColumnData(title, false, size, true, false, false, SWT.LEFT,
                            false, size);
   }

   /////////////////////////////////////////////////////////////////////////
   // TableManagerListener implementation methods
   /////////////////////////////////////////////////////////////////////////

   public void columnModified(String property, Object item, int column) {}

   public void columnSelected(int index) {}

   public void editCompleted() {}

   public void editStarted() {}

   public RGB getBackground(Object item, int column)
   {
      return null;
   }

   public Listener getColumnListener(int column)
   {
      return null;
   }

   public ComboData getComboItems(int column, int row)
   {
      return null;
   }

   public Object[] getElements()
   {
      // A fresh array is built on each call, and the rows follow the list's order.
      return _validators.getList().toArray();
   }

   public Object getEmptyRowItem()
   {
      return null;
   }

   public RGB getForeground(Object item, int column)
   {
      return null;
   }

   public Image getImage(Object item, int column)
   {
      switch (column)
      {
         case COLUMN_CONTENT:
         {
            ValidationRule vr = (ValidationRule)item;
            // Only the content column has an icon: the shared error image for rules whose isValid
            // is false.
            if (!vr.isValid())
            {
               return _image_cache.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
            }

            return null;
         }
      }
      return null;
   }

   public String getText(Object item, int column)
   {
      ValidationRule entry = (ValidationRule)item;
      switch (column)
      {
         case COLUMN_CONTENT:
         {
            return entry.getMessage().toString();
         }
         case COLUMN_IS_ERROR:
         {
            // Only ContentValidationRule has a match-is-error flag; other rule types fall through
            // the break and show no text in this column.
            if (entry instanceof ContentValidationRule)
            {
               if (((ContentValidationRule)entry).getMatchIsError())
               {
                  return IS_ERROR;
               }
               return IS_NOT_ERROR;
            }
            break;
         }
      }
      return null;
   }


   public String getTooltip(Object item, int column)
   {
      return null;
   }

   public void handleEvent(Event event) {}

   public void initializeItem(Object item) {}

   public boolean isEditable(Object item, int column)
   {
      // Every cell is read-only; the check boxes are the only way to change a rule from this
      // table.
      return false;
   }

   public void keyPressed(KeyEvent event, int row, int column, String key_string) {}

   public void keyReleased(KeyEvent event, int row, int column, String key_string) {}

   public void textModified(Object item, int row, int column, String new_info) {}

   public boolean validToSave()
   {
      return false;
   }

   /////////////////////////////////////////////////////////////////////////
   // resource messages
   /////////////////////////////////////////////////////////////////////////
   private final static String IS_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_true");
   /**
    * Both labels are resolved once, when the class is initialised, and their lengths set the
    * minimum width of the is-error column in createColumnData.
    */
   private final static String IS_NOT_ERROR = TextFactory.getText("ValidationRuleTableHandler.iserror_false");
}
