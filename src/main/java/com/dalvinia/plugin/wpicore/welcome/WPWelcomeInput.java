/*
 * Editor input for the welcome editor that persists itself. getPersistable returns this object,
 * saveState writes the id under MEMENTO_KEY, the memento constructor reads it back, and
 * getFactoryId names the factory that rebuilds the input on restore. The name and tooltip are
 * localized strings taken from TextFactory.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class WPWelcomeInput implements IEditorInput, IPersistableElement
{
   /**
    * Leaves id null, so saveState then stores a null string under MEMENTO_KEY.
    */
   public WPWelcomeInput(){ }
   
   
   public WPWelcomeInput(IMemento memento)
   {
      _memento = memento;
      id = _memento.getString(MEMENTO_KEY);
   }

   
   public ImageDescriptor getImageDescriptor() { return null; }

   
   public String getToolTipText()
   {
      return TextFactory.getText("WPWelcomeInput.tiptext");
   }


   public Object getAdapter(Class adapter)
   {
      return null;
   }


   public String getId()
   {
      return id;
   }


   public int hashCode()
   {
      // A null id hashes to 0; otherwise the string's hash is shifted left two bits.
      return id == null ? 0 : id.hashCode() << 2;
   }


   public boolean exists() { return false; }

   
   public String getName()
   {
      return TextFactory.getText("WPWelcomeInput.name");
   }


   public IPersistableElement getPersistable()
   {
      return this;
   }


   public String getFactoryId()
   {
      return "com.dalvinia.plugin.wpicore.welcome.WPWelcomeInputFactory";
   }


   public void saveState(IMemento memento)
   {
      memento.putString(MEMENTO_KEY, getId());
   }


   public static final String MEMENTO_KEY = "WPWelcomeInput.MEMENTO";
   
   private String id;
   private IMemento _memento;
}
