/*
 * Verse selection and highlighting on Bible chapter pages. Each verse block has
 *   <span id="h<verse>" class="highlight<n>"><span id="s<verse>" class="selectable">
 * where the optional highlight class (1..4) is on the outer span and the selection
 * class "selected" on the inner one.
 */

var HIGHLIGHT_CLASSES = ['highlight1', 'highlight2', 'highlight3', 'highlight4'];

/* onclick of a verse: toggles its selection and tells Android(verse, selected). */
function onSelectVerse(element, verse) {
    var selected = element.classList.toggle('selected');
    if (hasAndroid('onSelectVerse')) {
        Android.onSelectVerse(verse, selected);
    }
}

function selectedVerses() {
    return document.querySelectorAll('.selectable.selected');
}

/*
 * Gives the selected verses highlight colour colorIndex (1..4; 0 removes the highlight)
 * and clears the selection, as the app does on its side.
 */
function setHighlightColor(colorIndex) {
    var verses = selectedVerses();
    for (var i = 0; i < verses.length; i++) {
        var highlight = verses[i].parentNode;
        for (var c = 0; c < HIGHLIGHT_CLASSES.length; c++) {
            highlight.classList.remove(HIGHLIGHT_CLASSES[c]);
        }
        if (colorIndex >= 1 && colorIndex <= HIGHLIGHT_CLASSES.length) {
            highlight.classList.add('highlight' + colorIndex);
        }
        verses[i].classList.remove('selected');
    }
}

/* Clears the selection marks; the app has already cleared its own list. */
function deselectVerses() {
    var verses = selectedVerses();
    for (var i = 0; i < verses.length; i++) {
        verses[i].classList.remove('selected');
    }
}
