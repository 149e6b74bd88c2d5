/*
 * The page bridge: the renderer API that the app's pages call (window.ipcRenderer). The window
 * injects it into every page after window.__crushappsPages and window.__crushappsToken, and the
 * page server serves it at /crushapps-bridge.js. Messages go to window.crushappsSend where the
 * window provides it, else as a POST to the page server's /crushapps/send with the token. The
 * window calls window.crushappsEmit(channel, args) to hand messages to the listeners. Running it
 * again in the same page changes nothing.
 */
(function () {
  if (window.__crushappsBridge) return;
  window.__crushappsBridge = true;
  var listeners = {};

  function send(channel, args, sync) {
    var json = JSON.stringify(args);
    if (typeof window.crushappsSend === "function") return window.crushappsSend(channel, json, sync);
    var xhr = new XMLHttpRequest();
    xhr.open("POST", (window.__crushappsPages || "") + "/crushapps/send?channel=" + encodeURIComponent(channel)
      + (sync ? "&sync=true" : ""), !sync);
    xhr.setRequestHeader("Content-Type", "application/json");
    xhr.setRequestHeader("X-CrushApps-Token", window.__crushappsToken || "");
    xhr.send(json);
    return sync ? xhr.responseText : null;
  }

  window.ipcRenderer = {
    send: function (channel) {
      send(channel, Array.prototype.slice.call(arguments, 1), false);
    },
    sendSync: function (channel) {
      var answer = send(channel, Array.prototype.slice.call(arguments, 1), true);
      try {
        return answer == null || answer === "" ? null : JSON.parse(answer);
      } catch (e) {
        return null;
      }
    },
    on: function (channel, listener) {
      (listeners[channel] = listeners[channel] || []).push(listener);
      return window.ipcRenderer;
    }
  };

  window.crushappsEmit = function (channel, args) {
    var event = { sender: window.ipcRenderer };
    (listeners[channel] || []).slice().forEach(function (listener) {
      try {
        listener.apply(null, [event].concat(args || []));
      } catch (e) {
        console.log(e);
      }
    });
  };
})();
