/*
 * Shows a modal dialog made of one splash image with clickable regions for picking an application
 * mode. Mouse listeners track which enabled region the pointer is over and redraw only around that
 * region to paint a highlight. A mouse-up starts license acquisition for the load-tester mode,
 * runs demo acceptance, or opens a comparison page in the external browser. `requestNewMode` is
 * the entry point: it sets the explanatory title, may disable the demo region, seeds `_result`
 * with the best licensed mode and blocks in `open()`. It returns `_result`, which is the clicked
 * mode if `chooseLicenseFor` succeeded and otherwise the seed. The static `chooseLicenseFor` can
 * also be called on its own.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.swt.ResourceDisposer;
import com.dalvinia.swt.WPImageCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ApplicationModeDialog extends Dialog
	{
	public ApplicationModeDialog(Shell sh) 
		{
		super(sh);
		init();
		}

	private void init()
		{
		setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE);
		}

	@Override
	protected Control createDialogArea(Composite parent)
		{
		// `_result` is already set by `requestNewMode` before opening, so whenever the best
		// licensed mode is non-null the title shows the explanatory text instead of the generic
		// title.
		if(_result != null)
			getShell().setText(_explanatory_text);
		else
			getShell().setText(TextFactory.getText("ApplicationModeDialog.title"));

		parent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);

		createImageRegion(parent);

		return parent;
		}

	private void createImageRegion(Composite parent) 
		{
		_image = WPImageCache.getInstance().getImage("edition-splash.png");

		_canvas = new Canvas(parent, SWT.NO_BACKGROUND);
		_canvas.setBackground(null);
		parent.setBackground(null);

		// The canvas asks for exactly the image's pixel size, so the fixed region coordinates
		// below line up with the picture.
		_canvas.setLayoutData(new GridData(_image.getImageData().width, _image.getImageData().height));
		_canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e)
				{
				e.gc.setAdvanced(true);
				e.gc.setAntialias(SWT.ON);
				e.gc.drawImage(_image, 0, 0);
				for(Rectangle r : ALL_RECTANGLES)
					paintSelectedRectangle(e.gc, r);
				// After a repaint the painted hover region becomes the "previous" one, which
				// `noticeMouse` compares against.
				_mouse_was_in = _mouse_is_in;
				}} );
		_canvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e)
				{ noticeMouse(e); }});
		_canvas.addMouseTrackListener(new MouseTrackListener() {
			@Override
			public void mouseHover(MouseEvent e)
				{ /* We don't need this */}

			@Override
			public void mouseExit(MouseEvent e)
				{ forgetMouse(); }

			@Override
			public void mouseEnter(MouseEvent e)
				{ noticeMouse(e); }});
		_canvas.addMouseListener(new MouseListener()
			{
			@Override
			public void mouseUp(MouseEvent e)
				{
				if(PRO_RECT.contains(e.x, e.y) && 
				   !_disabled.contains(PRO_RECT)) 
					clicked(ApplicationMode.Mode.LOADTESTER);
				// DEMO_RECT and MOINFO_RECT overlap for y from 112 to 151. A click at (400,130)
				// lies in both, so only the more-info page opens and no mode is chosen.
				if(DEMO_RECT.contains(e.x, e.y) && !MOINFO_RECT.contains(e.x, e.y) &&
				   !_disabled.contains(DEMO_RECT)) 
					clicked(ApplicationMode.Mode.DEMO);
				if(MOINFO_RECT.contains(e.x, e.y))
					clickedMoreInfo();
				}

			@Override public void mouseDoubleClick(MouseEvent e)
				{ /* Do nothing */ }

			@Override public void mouseDown(MouseEvent e)
				{ /* Do nothing */ }});
		}

	/**
	 * When enabled regions overlap, the last match in ALL_RECTANGLES wins. Regions are compared by
	 * identity, and the redraw happens only when the hovered region actually changes.
	 */
	private void noticeMouse(MouseEvent e) 
		{
		_mouse_is_in = null;
		for(Rectangle r : ALL_RECTANGLES)
			if(r.contains(e.x, e.y) && !_disabled.contains(r))
				_mouse_is_in = r;

		if(_mouse_is_in == _mouse_was_in)
			return;

		if(_mouse_is_in != null)
			_canvas.redraw(_mouse_is_in.x - 10, _mouse_is_in.y - 10, _mouse_is_in.width + 20, _mouse_is_in.height + 20, false);
		if(_mouse_was_in != null)
			_canvas.redraw(_mouse_was_in.x - 10, _mouse_was_in.y - 10, _mouse_was_in.width + 20, _mouse_was_in.height + 20, false);
		_mouse_was_in = _mouse_is_in;
		}

	private void forgetMouse()
		{
		if(_mouse_is_in != null)
			_canvas.redraw(_mouse_is_in.x - 10, _mouse_is_in.y - 10, _mouse_is_in.width + 20, _mouse_is_in.height + 20, false);
		_mouse_is_in = _mouse_was_in = null;
		}

	private void paintSelectedRectangle(GC gc, Rectangle r)
		{
		// The colour is created on first paint and tied to the shell's disposal, so it is freed
		// along with the dialog.
		if(_blue_color == null)
			{
			Shell shell = getShell();
			_blue_color = new Color(shell.getDisplay(), BLUE_COLOR);
			ResourceDisposer.disposeWithWidget(_blue_color, shell);
			}

		if(_disabled.contains(r))
			{
			// Disabled regions get a translucent grey fill at alpha 150 of 255 instead of a hover
			// highlight.
			gc.setAlpha(ALPHA);
			gc.setBackground(ColorCache.GREY_BG);
			gc.fillRoundRectangle(r.x, r.y, r.width, r.height, 0, 0);
			}
		else if(_mouse_is_in == r)
			{
			// PRO_RECT, being in JUST_UNDERLINE, gets a 3-pixel blue line along its bottom edge.
			// Other regions get a layered white and black outline.
			if(JUST_UNDERLINE.contains(r))
				{
				gc.setLineWidth(3);
				gc.setAlpha(ALPHA);
				gc.setForeground(_blue_color);
				gc.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);
				}
			else
				{
				gc.setLineWidth(1);
				gc.setAlpha(ALPHA);
				gc.setForeground(ColorCache.WHITE);
				gc.drawRoundRectangle(r.x + 1, r.y + 1, r.width - 1, r.height - 1, 1, 1);

				gc.setForeground(ColorCache.BLACK);
				gc.drawRoundRectangle(r.x, r.y, r.width - 1, r.height - 1, 1, 1);

				gc.setAlpha(255);
				gc.setForeground(ColorCache.BLACK);
				gc.drawRoundRectangle(r.x, r.y, r.width, r.height, 0, 0);
				}
			}
		}

	private static boolean proceedWithDemoMode(Shell shell)
		{
		final int rc = AccountActionDialog.openDemoModeAcceptanceDialog(shell);
		return rc == Window.OK;
		}

	private static String[] getDescriptions(List<LicenseAcquisitionOption> options)
		{
		String rc[] = new String[options.size()];
		// `nextIndex()` is read before `next()` advances, so each description lands at its
		// option's own index.
		for(ListIterator<LicenseAcquisitionOption> li = options.listIterator(); li.hasNext(); )
			rc[li.nextIndex()] = li.next().getDescription();
		return rc;
		}

	public static boolean chooseLicenseFor(Shell shell, Mode mode)
		{
		// DEMO opens the demo acceptance dialog and then returns true, so `clicked` records DEMO
		// and closes.
		if(mode == Mode.DEMO)
			{
			proceedWithDemoMode(shell);
			return true;
			}

		// If the best licensed mode is already LOADTESTER, no license needs acquiring and the
		// choice succeeds at once.
		if(ApplicationMode.getInstance().getBestLicensedMode() == Mode.LOADTESTER)
			return true;

		List<LicenseAcquisitionOption> options = new ArrayList<LicenseAcquisitionOption>(5);
		options.add(new OpenGetUrlOption());
		options.add(new DownloadExistingLicenseOption());
		options.add(new ImportLicenseOption());

		MultipleChoiceDialog sd = new MultipleChoiceDialog(shell, 
			TextFactory.getText("ApplicationModeDialog.SubDialog.title"), 
			thankYouForInterestText(), 
			getDescriptions(options));
		int result = sd.open();
		// A negative index counts as no choice, and the caller leaves the dialog open.
		if(result < 0)
			return false;
		// Descriptions were built from this same list, so the chosen index selects the matching
		// option, whose `run` result decides success.
		return options.get(result).run(shell);
		}

	private static String thankYouForInterestText()
		{
		return TextFactory.getText("ApplicationModeDialog.interest.LOADTESTER");
		}

	protected void clicked(Mode mode)
		{
		if(chooseLicenseFor(getShell(), mode))
			{
			_result = mode;
			this.close();
			}
		}

	protected void clickedMoreInfo()
		{
		try
			{
			// Browser or URL failures are only logged. The dialog stays open either way.
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().
			 openURL(new URL(SystemProperties.getInstance().getPermlink("application-mode-comparison")));
			}
		catch(PartInitException e)
			{
			Debug.log.out("Failed to start web browser - ", e);
			}
		catch(MalformedURLException e)
			{
			Debug.log.out("ApplicationModeDialog - ", e);
			}
		}

	@Override
	protected Control createButtonBar(Composite parent) 
		{
		// With no button bar, the dialog is left through a successful region click or the
		// title-bar close button allowed by the shell style.
		return null;
		}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
		{
		if(_result != null)
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}

	/**
	 * Requests a change in mode.
	 * 
	 * @param m the desired mode
	 * @return the resulting mode
	 */
	public Mode requestNewMode(Mode m)
		{
		if(m == Mode.DEMO)
			_explanatory_text = TextFactory.getText("ApplicationModeDialog.needs_demo");
		if(m == Mode.LOADTESTER)
			{
			_explanatory_text = TextFactory.getText("ApplicationModeDialog.needs_pro");
			// When the load-tester mode is requested, the demo region is greyed out and its clicks
			// are ignored.
			_disabled.add(DEMO_RECT);
			}
		_result = ApplicationMode.getInstance().getBestLicensedMode();
		// JFace `Dialog` blocks on `open()`, so `_result` is read only after the dialog has
		// closed.
		open();
		return _result;
		}

	private Canvas _canvas;
	private Image _image;
	private Rectangle _mouse_was_in = null; 
	private Rectangle _mouse_is_in = null; 
	private Mode _result = null;
	private Set<Rectangle> _disabled = new HashSet<Rectangle>();
	private static Set<Rectangle> JUST_UNDERLINE = new HashSet<Rectangle>();
	private String _explanatory_text;
	private Color _blue_color;

	private static final int ALPHA = 150;
	private static final RGB BLUE_COLOR = new RGB(97, 158, 234);
	private static final Rectangle DEMO_RECT = mkRect(374,  32, 622, 152);	
	private static final Rectangle PRO_RECT = mkRect(388, 256, 463, 268);	
	private static final Rectangle MOINFO_RECT = mkRect(374, 112, 622, 232);

	static
		{
		JUST_UNDERLINE.add(PRO_RECT);
		}

	private static final Rectangle[] ALL_RECTANGLES =
		new Rectangle[] { PRO_RECT, MOINFO_RECT }; 

	/**
	 * Takes two corners rather than a size. For example, PRO_RECT (388,256)-(463,268) becomes
	 * width 75 and height 12.
	 */
	private static Rectangle mkRect(int x, int y, int u, int v)
		{
		return new Rectangle(x, y, u - x, v - y);
		}
	}
