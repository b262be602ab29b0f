// Bridge between the page and the app: the page posts {command, params, callback} with
// window.postMessage, this content script relays it to the app's port "browser"; the app sends
// {script, callback}, the script runs in the page and, with a callback, its result goes back to
// the app as {callback, value}.
"use strict";

const port = browser.runtime.connectNative("browser");

window.addEventListener("message", (event) => {
    if (event.source !== window) {
        return;
    }
    let data = event.data;
    try {
        data = typeof data === "string" ? JSON.parse(data) : JSON.parse(JSON.stringify(data));
    } catch (e) {
        return;
    }
    if (data && typeof data.command === "string") {
        port.postMessage(data);
    }
});

port.onMessage.addListener((message) => {
    if (!message || typeof message.script !== "string") {
        return;
    }
    let result = null;
    try {
        result = window.wrappedJSObject.eval(message.script);
    } catch (e) {
        console.error("messaging: script failed", e);
    }
    if (message.callback) {
        let value = null;
        if (result !== undefined && result !== null) {
            value = typeof result === "object" ? JSON.stringify(result) : String(result);
        }
        port.postMessage({callback: message.callback, value: value});
    }
});
