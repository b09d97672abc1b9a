/*
 * Implements the browser-driver commands on a ChromeDriver session that is started lazily and kept
 * until close. Every action command goes through start, so the first command launches chromedriver
 * and the browser and later ones reuse them. Read-only queries, hilite and screenshot use only the
 * current session and answer null or false when none runs. Locators become Selenium searches
 * through by(), and a five-second implicit wait applies to element searches except inside hilite.
 * A shutdown hook quits both processes if the program ends while a session is open.
 */
package com.dalvinia.realbrowsers.driver;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.BrowserDriver;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

/**
 * Plays steps in a real Chrome/Chromium through chromedriver (Selenium WebDriver). The browser is
 * started on the first command, from the browser's executable path when it names a file; the
 * chromedriver is the one named by the "webdriver.chrome.driver" property or found on the PATH.
 */
public class HostBrowserDriver implements BrowserDriver
{
    public HostBrowserDriver(String browser_path, UserState state)
    {
        _browser = browser_path;
        _state = state;
    }

    /** Runs the browser without a window (set before the first command). */
    public void setHeadless(boolean headless)
    {
        // Read only in start, so a change while a browser runs takes effect only after close.
        _headless = headless;
    }

    /** Starts the browser now, unless it runs already; throws when it cannot be started. */
    public synchronized WebDriver start() throws IOException
    {
        // Synchronized with close, so two first commands arriving together still start only one
        // browser.
        if (_driver != null)
            return _driver;
        File executable = findChromedriver();
        if (executable == null)
            throw new IOException("no chromedriver found for " + _browser);
        ChromeOptions options = new ChromeOptions();
        // A null path, or one that is not an existing file, lets chromedriver locate Chrome
        // itself.
        if (_browser != null && new File(_browser).isFile())
            options.setBinary(_browser);
        if (_headless)
            options.addArguments("--headless=new");
        // Chrome refuses to run as root unless its sandbox is disabled.
        if ("root".equals(System.getProperty("user.name")))
            options.addArguments("--no-sandbox");
        // Makes Chrome use a temporary folder instead of /dev/shm, which can be small in
        // containers, and skip its first-run screens.
        options.addArguments("--disable-dev-shm-usage", "--no-first-run");
        try
        {
            // Picking any free port lets several drivers run at once without clashing.
            ChromeDriverService service = new ChromeDriverService.Builder().usingDriverExecutable(executable)
                .usingAnyFreePort().build();
            // If this throws, _driver stays null and the hook is not added, so the next command
            // tries again.
            _driver = new ChromeDriver(service, options);
            // Every element search waits up to five seconds for the element to appear before
            // failing.
            _driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(ELEMENT_WAIT_SECONDS));
            // the browser and chromedriver are processes of their own: quit them when the program ends
            Runtime.getRuntime().addShutdownHook(_shutdown_hook);
        }
        catch (WebDriverException e)
        {
            // WebDriver failures are rethrown as IOException, so callers of start handle a single
            // exception type.
            throw new IOException("the browser " + _browser + " could not be started: " + e.getMessage(), e);
        }
        return _driver;
    }

    private static File findChromedriver()
    {
        String named = System.getProperty("webdriver.chrome.driver");
        // A configured path is used alone: when it is not executable, the PATH is not searched and
        // null is returned.
        if (named != null)
            return new File(named).canExecute() ? new File(named) : null;
        String path = System.getenv("PATH");
        // PATH directories are tried in order, and within each one the plain name before the .exe
        // name; an unset PATH finds nothing.
        for (String dir : path == null ? new String[0] : path.split(File.pathSeparator))
            for (String name : new String[] { "chromedriver", "chromedriver.exe" })
            {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute())
                    return file;
            }
        return null;
    }

    private WebDriver driver() throws IOException
    {
        // Every command goes through start, so the first one launches the browser.
        return start();
    }

    /** The WebDriver search of a "kind=value" locator; a locator without a kind is CSS. */
    static By by(String locator)
    {
        // Splits at the first '=': "id=main" gives By.id("main"), "div.x" has no '=' and is CSS,
        // and "input[name=q]" has an unknown kind, so the whole text is used as CSS.
        int eq = locator.indexOf('=');
        String kind = eq < 0 ? "css" : locator.substring(0, eq);
        // With no '=', eq is -1 and the value is the whole locator.
        String value = locator.substring(eq + 1);
        switch (kind)
        {
            case "id": return By.id(value);
            case "name": return By.name(value);
            case "link": return By.linkText(value);
            case "xpath": return By.xpath(value);
            case "css": return By.cssSelector(value);
            default: return By.cssSelector(locator);
        }
    }

    private WebElement find(String locator) throws IOException
    {
        // Throws NoSuchElementException after the implicit wait when nothing matches.
        return driver().findElement(by(locator));
    }

    @Override
    public void goTo(String url) throws Exception
    {
        driver().navigate().to(url);
    }

    @Override
    public void back() throws Exception
    {
        driver().navigate().back();
    }

    @Override
    public void forward() throws Exception
    {
        driver().navigate().forward();
    }

    @Override
    public void click(String locator) throws Exception
    {
        find(locator).click();
    }

    @Override
    public void type(String locator, String text) throws Exception
    {
        WebElement element = find(locator);
        // The field is emptied first, so the text replaces the old content instead of being
        // appended to it.
        element.clear();
        element.sendKeys(text);
    }

    @Override
    public void selectOption(String locator, String option, String by) throws Exception
    {
        Select select = new Select(find(locator));
        // by is VALUE or INDEX; anything else, null included, selects by visible text.
        if ("VALUE".equals(by))
            select.selectByValue(option);
        else if ("INDEX".equals(by))
            select.selectByIndex(Integer.parseInt(option.trim()));
        else
            select.selectByVisibleText(option);
    }

    @Override
    public void selectFrame(String locator) throws Exception
    {
        // Null returns to the top-level document; otherwise the driver switches into the frame
        // element the locator finds.
        if (locator == null)
            driver().switchTo().defaultContent();
        else
            driver().switchTo().frame(find(locator));
    }

    @Override
    public void moveMouseTo(String locator) throws Exception
    {
        new Actions(driver()).moveToElement(find(locator)).perform();
    }

    @Override
    public String executeScript(String script) throws Exception
    {
        Object result = ((JavascriptExecutor) driver()).executeScript(script);
        // Script results are turned into text; an undefined or null result gives null.
        return result == null ? null : result.toString();
    }

    @Override
    public void handleAlert(boolean accept, String text) throws Exception
    {
        // Throws when no dialog is open.
        Alert alert = driver().switchTo().alert();
        // The text is typed before the dialog is answered, for prompt dialogs.
        if (text != null)
            alert.sendKeys(text);
        if (accept)
            alert.accept();
        else
            alert.dismiss();
    }

    @Override
    public boolean hilite(String locator)
    {
        // Uses the current session and never starts one; the answer is false when no browser is
        // running.
        WebDriver driver = _driver;
        if (driver == null)
            return false;
        try
        {
            // a locator that finds nothing answers at once, not after the implicit wait
            driver.manage().timeouts().implicitlyWait(Duration.ZERO);
            // Starts empty, so a failed search still runs the script with null, which clears the
            // last outline without adding a new one.
            List<WebElement> found = Collections.emptyList();
            try
            {
                // findElements returns an empty list when nothing matches instead of throwing.
                found = driver.findElements(by(locator));
            }
            catch (InvalidSelectorException e)
            {
                // a locator the page cannot read finds nothing: the earlier outline still comes off below
                Debug.log.out("HostBrowserDriver.hilite() - " + e.getMessage());
            }
            // the page keeps the outlined element, so the next hilite takes its outline off
            ((JavascriptExecutor) driver).executeScript("if (window.__hilited) window.__hilited.style.outline = window.__hilited_outline;"
                + " window.__hilited = arguments[0];"
                + " if (arguments[0]) { window.__hilited_outline = arguments[0].style.outline; arguments[0].style.outline = '2px solid red'; }",
                found.isEmpty() ? null : found.get(0));
            // True only when some element matched; the first match is the one outlined in red.
            return !found.isEmpty();
        }
        catch (WebDriverException e)
        {
            // A closed window or an ended session lands here, and the answer is false.
            Debug.log.out("HostBrowserDriver.hilite() - " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                // Always restores the five-second wait, even after a failure, so later commands
                // keep waiting for elements.
                driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(ELEMENT_WAIT_SECONDS));
            }
            catch (WebDriverException e)
            {
                Debug.log.out("HostBrowserDriver.hilite() - " + e.getMessage());
            }
        }
    }

    @Override
    public byte[] screenshot()
    {
        WebDriver driver = _driver;
        try
        {
            // The cast holds because _driver is only ever assigned a ChromeDriver; the bytes are a
            // PNG image.
            return driver == null ? null : ((ChromeDriver) driver).getScreenshotAs(OutputType.BYTES);
        }
        catch (WebDriverException e)
        {
            Debug.log.out("HostBrowserDriver.screenshot() - " + e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized void close()
    {
        // Closing with no browser running does nothing.
        if (_driver == null)
            return;
        try
        {
            // quit ends both the browser and chromedriver; a failure is logged and the session is
            // dropped anyway.
            _driver.quit();
        }
        catch (WebDriverException e)
        {
            Debug.log.out("HostBrowserDriver.close() - " + e.getMessage());
        }
        // Cleared so that the next command starts a new browser.
        _driver = null;
        // Removing a hook from inside the running hook would throw, because the program is already
        // shutting down.
        if (Thread.currentThread() != _shutdown_hook)
            Runtime.getRuntime().removeShutdownHook(_shutdown_hook);
    }

    /** Reads from the page, or null when there is no browser or the read fails. */
    private String read(java.util.function.Function<WebDriver, String> reader)
    {
        // The field is read once, so a concurrent close cannot null it between the check and the
        // call.
        WebDriver driver = _driver;
        try
        {
            return driver == null ? null : reader.apply(driver);
        }
        catch (WebDriverException e)
        {
            // A failure gives null, the same answer as when no browser runs.
            return null;
        }
    }

    @Override
    public String getTitle()
    {
        return read(WebDriver::getTitle);
    }

    @Override
    public String getUrl()
    {
        return read(WebDriver::getCurrentUrl);
    }

    @Override
    public String getPageSource()
    {
        return read(WebDriver::getPageSource);
    }

    @Override
    public String getTextOnPage()
    {
        // Returns the visible text of the body element.
        return read(d -> d.findElement(By.tagName("body")).getText());
    }

    @Override
    public String findElementValue(String locator)
    {
        return read(d ->
        {
            // findElements waits the implicit five seconds when nothing matches, then returns an
            // empty list, and the answer is null.
            List<WebElement> found = d.findElements(by(locator));
            if (found.isEmpty())
                return null;
            WebElement element = found.get(0);
            String value = element.getDomProperty("value");
            // Inputs report their value; select elements and elements without a value property
            // report their text.
            return value != null && !"select".equals(element.getTagName()) ? value : element.getText();
        });
    }

    @Override
    public UserState getUserState()
    {
        return _state;
    }

    /**
     * Used for the implicit wait set in start and restored by hilite.
     */
    private static final int ELEMENT_WAIT_SECONDS = 5;
    private final String _browser;
    private final UserState _state;
    /**
     * Volatile because the setter takes no lock while start reads the field under one.
     */
    private volatile boolean _headless;
    /**
     * Volatile so that readers without the lock, such as hilite and getTitle, see a session being
     * started or closed.
     */
    private volatile WebDriver _driver;
    /**
     * One hook object per driver, so close removes the same instance that start added.
     */
    private final Thread _shutdown_hook = new Thread(this::close, "HostBrowserDriver shutdown");
}
