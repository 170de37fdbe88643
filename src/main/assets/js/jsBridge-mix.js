// Page side of the native bridge (native side: BridgeWebViewClient, JsMessageHandler, JsBridgeHelper).
// Page -> native: messages wait in a queue; the native side is told through
// migamecenter://dispatch_message/ and then calls _fetchQueue(), which hands the whole queue over as
// migamecenter://private/setresult/SCENE_FETCHQUEUE&<base64 of a JSON array>.
// Native -> page: JsBridge._handleMessageFromNative(json).
(function () {
    if (window.JsBridge) {
        return;
    }
    var queue = [];
    var callbacks = {};
    var handlers = {};
    var nextId = 1;
    var config = {};
    var frame = null;

    function notifyNative(url) {
        if (!frame) {
            frame = document.createElement('iframe');
            frame.style.display = 'none';
            document.documentElement.appendChild(frame);
        }
        frame.src = url;
    }

    function b64(text) {
        return btoa(unescape(encodeURIComponent(text)));
    }

    function enqueue(msg) {
        queue.push(msg);
        notifyNative('migamecenter://dispatch_message/');
    }

    window.JsBridge = {
        _init: function (cfg) {
            config = cfg || {};
        },
        version: function () {
            return config.version;
        },
        call: function (func, params, callback) {
            var msg = {__msg_type: 'call', func: func, params: params || {}};
            if (callback) {
                msg.__callback_id = 'cb_' + (nextId++);
                callbacks[msg.__callback_id] = callback;
            }
            enqueue(msg);
        },
        event: function (func, eventId, params) {
            enqueue({__msg_type: 'event', func: func, params: params || {}, __event_id: eventId});
        },
        on: function (eventId, handler) {
            handlers[eventId] = handler;
        },
        _fetchQueue: function () {
            var json = JSON.stringify(queue);
            queue = [];
            notifyNative('migamecenter://private/setresult/SCENE_FETCHQUEUE&' + b64(json));
        },
        _handleMessageFromNative: function (msg) {
            if (msg.__callback_id && callbacks[msg.__callback_id]) {
                var cb = callbacks[msg.__callback_id];
                delete callbacks[msg.__callback_id];
                cb(msg.__params);
            } else if (msg.__event_id && handlers[msg.__event_id]) {
                handlers[msg.__event_id](msg.__params);
            }
        }
    };
})();
