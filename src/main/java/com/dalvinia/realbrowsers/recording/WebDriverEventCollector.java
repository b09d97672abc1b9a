package com.dalvinia.realbrowsers.recording;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chromium.HasCdp;

import com.dalvinia.realbrowsers.driver.HostBrowserDriver;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.webperfcenter.util.Debug;

/**
 * Hears what the user does in a Chrome/Chromium started through chromedriver (Selenium), with no
 * browser extension: a script put into every page the browser opens keeps the user's clicks and
 * changed fields (with the element's locator values) and each page load in the tab's session
 * storage; a thread takes them from the page and hands each to the {@link RealBrowserRecorder} as
 * an event and the action of its step. A page loaded without a click before it (an address typed)
 * is a step opening its URL. Runs until the recording stops or the browser is closed.
 */
public class WebDriverEventCollector implements Runnable
{
    public WebDriverEventCollector(String browser_path, String start_url)
    {
        _driver = new HostBrowserDriver(browser_path, null);
        _start_url = start_url;
    }

    /** Starts the browser at the start page and collects its events on a thread of its own. */
    public void start() throws IOException
    {
        _web_driver = _driver.start();
        ((HasCdp)_web_driver).executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", SCRIPT));
        _web_driver.navigate().to(_start_url);
        Thread thread = new Thread(this, "Real browser recording");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run()
    {
        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
        try
        {
            while (recorder.getRecording())
            {
                String events = null;
                try
                {
                    // waits in the page, so that a click is taken before it leads to a page of another origin
                    events = (String)((JavascriptExecutor)_web_driver).executeAsyncScript(TAKE_EVENTS, POLL_MS);
                }
                catch (WebDriverException e)
                {
                    // a page between two documents runs no script; a closed browser has no window
                    if (_web_driver.getWindowHandles().isEmpty())
                        break;
                    Thread.sleep(POLL_MS);
                }
                if (events != null)
                    for (Map<String, Object> event : JSON.readValue(events, new TypeReference<List<Map<String, Object>>>() {}))
                        record(recorder, event);
            }
            recorder.setRecording(false);
        }
        catch (WebDriverException e)
        {
            // the user closed the browser: the recording ends with it
            Debug.log.out("WebDriverEventCollector - the browser is gone: " + e.getMessage().split("\n")[0]);
            recorder.setRecording(false);
        }
        catch (Exception e)
        {
            Debug.log.out("WebDriverEventCollector - recording ended", e);
            recorder.setRecording(false);
        }
        finally
        {
            _driver.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void record(RealBrowserRecorder recorder, Map<String, Object> event)
    {
        String type = (String)event.get("type");
        Map<String, String> target = (Map<String, String>)event.get("target");
        BrowserAction action;
        if ("load".equals(type))
        {
            String url = (String)event.get("url");
            boolean clicked = _clicked;
            _clicked = false;
            if (clicked || url == null || !url.startsWith("http"))
                return;
            GotoUrlAction go_to = new GotoUrlAction();
            go_to.setUrl(text(url));
            action = go_to;
        }
        else if ("navigate".equals(type))
        {
            // the page leaves for another document after a click on it
            _clicked = true;
            return;
        }
        else if ("click".equals(type))
        {
            action = new ClickElementAction();
        }
        else if ("select".equals(type))
            action = SelectOptionAction.OPTION.set(new SingleActionStep(new SelectOptionAction()), text((String)event.get("value"))).getAction();
        else
        {
            EnterTextAction enter = new EnterTextAction();
            enter.setText(text((String)event.get("value")));
            action = enter;
        }
        if (action instanceof ElementAction)
        {
            List<ElementLocator> locators = LocatorSuggestions.suggestLocators(target);
            if (locators.isEmpty())
                return;
            ((ElementAction)action).setLocator(locators.get(0));
        }
        recorder.eventRecorded(new RecordedBrowserEvent(++_last_id, type, target), action);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataSource<RealBrowser> text(String value)
    {
        return (DataSource<RealBrowser>)(DataSource)new FixedValueSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
            value == null ? "" : value);
    }

    /**
     * Takes (and removes) the events the page kept, after the time given or at once when the page
     * starts leaving for another document (whose origin may have another session storage); a JSON
     * list, or null for none.
     */
    private static final String TAKE_EVENTS = """
        var done = arguments[arguments.length - 1], timer = setTimeout(take, arguments[0]);
        function take() {
          window.removeEventListener('wpi.navigate', take);
          clearTimeout(timer);
          var e = sessionStorage.getItem('wpi.recorded');
          sessionStorage.removeItem('wpi.recorded');
          done(e);
        }
        window.addEventListener('wpi.navigate', take);
        """;

    /** Put into every page (not its frames): keeps loads, clicks and changed fields in the tab's session storage. */
    private static final String SCRIPT = """
        (function() {
          // the page's own steps only: frames are not recorded
          if (window !== window.top) return;
          var clicked = false;
          function keep(event) {
            try {
              var events = JSON.parse(sessionStorage.getItem('wpi.recorded') || '[]');
              events.push(event);
              sessionStorage.setItem('wpi.recorded', JSON.stringify(events));
            } catch (e) {}
          }
          function xpath(el) {
            var path = '';
            for (; el && el.nodeType == 1; el = el.parentNode) {
              var i = 1;
              for (var s = el.previousElementSibling; s; s = s.previousElementSibling)
                if (s.tagName == el.tagName) i++;
              path = '/' + el.tagName.toLowerCase() + '[' + i + ']' + path;
            }
            return path;
          }
          function css(el) {
            var path = [];
            for (; el && el.nodeType == 1 && el.tagName != 'HTML'; el = el.parentNode) {
              if (el.id) { path.unshift('#' + CSS.escape(el.id)); break; }
              var i = 1;
              for (var s = el.previousElementSibling; s; s = s.previousElementSibling) i++;
              path.unshift(el.tagName.toLowerCase() + ':nth-child(' + i + ')');
            }
            return path.join(' > ');
          }
          function target(el) {
            var t = {};
            if (el.id) t.id = el.id;
            if (el.getAttribute('name')) t.name = el.getAttribute('name');
            if (el.tagName == 'A' && el.textContent.trim()) t.link = el.textContent.trim();
            t.css = css(el);
            t.xpath = xpath(el);
            return t;
          }
          function typed(el) {
            return el.tagName == 'TEXTAREA' || (el.tagName == 'INPUT'
              && !/^(submit|button|image|reset|checkbox|radio|file|hidden)$/.test((el.type || '').toLowerCase()));
          }
          keep({type: 'load', url: location.href});
          if (window.navigation) navigation.addEventListener('navigate', function(e) {
            if (clicked && !e.destination.sameDocument && e.downloadRequest === null) {
              keep({type: 'navigate'});
              window.dispatchEvent(new Event('wpi.navigate'));
            }
          });
          document.addEventListener('click', function(e) {
            var el = e.target.closest ? (e.target.closest('a,button,input,select,option,textarea,label') || e.target) : e.target;
            if (el.tagName == 'SELECT' || el.tagName == 'OPTION' || typed(el)) return;
            clicked = true;
            keep({type: 'click', target: target(el)});
          }, true);
          document.addEventListener('change', function(e) {
            var el = e.target;
            if (el.tagName == 'SELECT' && el.selectedIndex >= 0)
              keep({type: 'select', value: el.options[el.selectedIndex].text, target: target(el)});
            else if (typed(el))
              keep({type: 'change', value: el.value, target: target(el)});
          }, true);
        })();
        """;

    private static final long POLL_MS = 200;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HostBrowserDriver _driver;
    private final String _start_url;
    private WebDriver _web_driver;
    private boolean _clicked;
    private int _last_id;
}
