/*
 * The renderer of the pages the player builds for text widgets: $('#innerContent').xiboRender(options) scales the
 * widget's text to its region and moves it in the widget's direction: "left", "right", "up" and "down" scroll it
 * with jQuery.Marquee, "fade" and "single" show one item at a time with jQuery Cycle. With fitText the text is
 * fitted to the width with FitText instead of scaled by the layout's scale factor.
 */
(function ($) {
    $.fn.xiboRender = function (options) {
        var o = $.extend({type: 'text', direction: 'none', duration: 10, durationIsPerItem: false, numItems: 0,
            width: 0, height: 0, originalWidth: 0, originalHeight: 0, scrollSpeed: 1,
            fitText: false, scaleText: true, scaleFactor: 1}, options);
        return this.each(function () {
            var content = $(this);
            if (o.scaleText) {
                content.css({width: o.width / o.scaleFactor, height: o.height / o.scaleFactor, zoom: o.scaleFactor});
            } else {
                content.css({width: o.width, height: o.height});
            }
            if (o.fitText) {
                content.fitText();
            }
            var items = o.numItems > 0 ? o.numItems : Math.max(content.children().length, 1);
            if (o.direction === 'fade' || o.direction === 'single') {
                var seconds = o.durationIsPerItem ? o.duration : o.duration / items;
                content.cycle({fx: o.direction === 'fade' ? 'fade' : 'none', timeout: seconds * 1000});
            } else if (/^(left|right|up|down)$/.test(o.direction)) {
                content.marquee({direction: o.direction, duration: o.duration * 1000 / Math.max(o.scrollSpeed, 1),
                    delayBeforeStart: 0, duplicated: true});
            }
        });
    };
})(jQuery);
