/*
 * Scripts shared by every page: scroll position reports and restores, cross-reference
 * clicks, and the endless list of search / cross-reference results.
 *
 * Each item of a page is an element with class "results-item" and id "v<n>"; Bible and
 * message pages (and search results) also put an anchor "vid<id>" inside it.
 * The Java object added with addJavascriptInterface is named "Android"; pages that lack
 * it, or lack one of its methods, are left alone.
 */

function hasAndroid(method) {
    return typeof window.Android === 'object' && window.Android !== null &&
        typeof window.Android[method] === 'function';
}

/* Number after a fixed prefix in an id: numberAfter('vid12', 3) is 12. */
function numberAfter(id, prefixLength) {
    return parseInt(id.substring(prefixLength), 10);
}

/* Page offset of the top edge of an element. */
function pageTop(element) {
    return element.getBoundingClientRect().top + window.pageYOffset;
}

/* First item whose bottom edge is below the top of the window (by a whole pixel,
   since scroll positions are rounded). */
function topVisibleItem() {
    var items = document.querySelectorAll('.results-item');
    for (var i = 0; i < items.length; i++) {
        if (items[i].getBoundingClientRect().bottom >= 1) {
            return items[i];
        }
    }
    return null;
}

var scrollWatchTimer = null;

/*
 * body onscroll: once scrolling has stopped, reports the top visible item to
 * Android.topVerse(number, id, vertOffset): number from its id v<n>, id from its
 * first vid<id> anchor (or n when it has none), vertOffset the pixels of the item
 * above the top of the window. Cross-reference pages declare topVerse(int) only.
 */
function scrollWatch() {
    clearTimeout(scrollWatchTimer);
    scrollWatchTimer = setTimeout(reportTopVerse, 200);
}

function reportTopVerse() {
    var item = topVisibleItem();
    if (item === null || !hasAndroid('topVerse')) {
        return;
    }
    var number = numberAfter(item.id, 1);
    var anchor = item.querySelector('a[id^="vid"]');
    var id = anchor ? numberAfter(anchor.id, 3) : number;
    var vertOffset = Math.round(window.pageYOffset - pageTop(item));
    try {
        Android.topVerse(number, id, vertOffset);
    } catch (e) {
        // The bridge throws "Method not found" when the page's topVerse takes one argument.
        Android.topVerse(number);
    }
}

/*
 * Scrolls so that the item holding anchor vid<id> starts vertOffset pixels above the
 * top of the window (the inverse of what scrollWatch reports). Unknown ids are ignored.
 */
function scrollToVerseId(id, vertOffset) {
    var anchor = document.getElementById('vid' + id);
    if (anchor === null) {
        return;
    }
    var item = anchor.closest('.results-item') || anchor;
    window.scrollTo(0, pageTop(item) + (vertOffset || 0));
}

/* Scrolls so that item v<n> is at the top of the window. */
function scrollToVerse(n) {
    var item = document.getElementById('v' + n);
    if (item !== null) {
        window.scrollTo(0, pageTop(item));
    }
}

/* Cross-reference icon "(n)": passes the ids, as written in the page, to Android. */
function onClickXref(refs) {
    if (hasAndroid('onClickXref')) {
        Android.onClickXref(String(refs));
    }
}

/* Marks a result as visited and hands the whole list back to Android to keep. */
function setVisited(element) {
    element.classList.add('visited');
    var list = document.getElementById('endless-list');
    if (list !== null && hasAndroid('saveResults')) {
        Android.saveResults(list.innerHTML);
    }
}

var moreResultsRequested = false;

/*
 * body onscroll of result lists: when less than a window height is left below, asks
 * Android for the next page, once until appendResults delivers it.
 */
function checkLoadMoreResults() {
    if (moreResultsRequested || !hasAndroid('onLoadMoreResults')) {
        return;
    }
    var below = document.documentElement.scrollHeight - (window.pageYOffset + window.innerHeight);
    if (below < window.innerHeight) {
        moreResultsRequested = true;
        Android.onLoadMoreResults();
    }
}

/* Adds the next page of results (HTML) to the end of the list. */
function appendResults(html) {
    var list = document.getElementById('endless-list');
    if (list !== null) {
        list.insertAdjacentHTML('beforeend', html);
    }
    moreResultsRequested = false;
}
