// What a data connector's script calls: the player's bridge ("Android") behind plain functions.
window.xiboDC = {
    dataSetId: null,
    params: null,
    displayTags: [],

    // Called by the player once the page has loaded: keeps the data set and its parameters and loads
    // the connector's script, named by the page's js parameter.
    initialise: function (dataSetId, params) {
        this.dataSetId = dataSetId;
        this.params = params;
        var js = new URLSearchParams(window.location.search).get('js');
        if (js) {
            var script = document.createElement('script');
            script.src = js;
            document.head.appendChild(script);
        }
        return 'initialised ' + dataSetId;
    },

    setDisplayTags: function (tags) {
        this.displayTags = tags;
        return tags.length;
    },

    // Data for the widgets, read from the player's web server at /localdata/<source>.
    setData: function (source, data) {
        Android.setData(String(source), typeof data === 'string' ? data : JSON.stringify(data));
    },

    // Tells the widget with this id that its data has changed.
    notifyHost: function (widgetId) {
        Android.notifyHost(String(widgetId));
    },

    setCriteria: function (code, value, ttl) {
        Android.setCriteria(code, String(value), ttl || 0);
    },

    // An HTTP request made by the player: {status, message, data}.
    makeRequest: function (url, method, headers, body) {
        return JSON.parse(Android.makeRequest(url, method || 'GET', JSON.stringify(headers || []), body || ''));
    }
};
