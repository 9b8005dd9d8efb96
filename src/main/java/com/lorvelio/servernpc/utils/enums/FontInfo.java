/*
 * Gives each of a set of keyboard characters a fixed integer, numbered 1 to 96 in declaration
 * order, and getID sums those integers over a string.
 */
package com.lorvelio.servernpc.utils.enums;

public enum FontInfo {
    A('A', 1),
    a('a', 2),
    B('B', 3),
    b('b', 4),
    C('C', 5),
    c('c', 6),
    D('D', 7),
    d('d', 8),
    E('E', 9),
    e('e', 10),
    F('F', 11),
    f('f', 12),
    G('G', 13),
    g('g', 14),
    H('H', 15),
    h('h', 16),
    I('I', 17),
    i('i', 18),
    J('J', 19),
    j('j', 20),
    K('K', 21),
    k('k', 22),
    L('L', 23),
    l('l', 24),
    M('M', 25),
    m('m', 26),
    N('N', 27),
    n('n', 28),
    O('O', 29),
    o('o', 30),
    P('P', 31),
    p('p', 32),
    Q('Q', 33),
    q('q', 34),
    R('R', 35),
    r('r', 36),
    S('S', 37),
    s('s', 38),
    T('T', 39),
    t('t', 40),
    U('U', 41),
    u('u', 42),
    V('V', 43),
    v('v', 44),
    W('W', 45),
    w('w', 46),
    X('X', 47),
    x('x', 48),
    Y('Y', 49),
    y('y', 50),
    Z('Z', 51),
    z('z', 52),
    NUM_1('1', 53),
    NUM_2('2', 54),
    NUM_3('3', 55),
    NUM_4('4', 56),
    NUM_5('5', 57),
    NUM_6('6', 58),
    NUM_7('7', 59),
    NUM_8('8', 60),
    NUM_9('9', 61),
    NUM_0('0', 62),
    EXCLAMATION_POINT('!', 63),
    AT_SYMBOL('@', 64),
    NUM_SIGN('#', 65),
    DOLLAR_SIGN('$', 66),
    PERCENT('%', 67),
    UP_ARROW('^', 68),
    AMPERSAND('&', 69),
    ASTERISK('*', 70),
    LEFT_PARENTHESIS('(', 71),
    RIGHT_PERENTHESIS(')', 72),
    MINUS('-', 73),
    UNDERSCORE('_', 74),
    PLUS_SIGN('+', 75),
    EQUALS_SIGN('=', 76),
    LEFT_CURL_BRACE('{', 77),
    RIGHT_CURL_BRACE('}', 78),
    LEFT_BRACKET('[', 79),
    RIGHT_BRACKET(']', 80),
    COLON(':', 81),
    SEMI_COLON(';', 82),
    DOUBLE_QUOTE('"', 83),
    SINGLE_QUOTE('\'', 84),
    LEFT_ARROW('<', 85),
    RIGHT_ARROW('>', 86),
    QUESTION_MARK('?', 87),
    SLASH('/', 88),
    BACK_SLASH('\\', 89),
    LINE('|', 90),
    TILDE('~', 91),
    TICK('`', 92),
    PERIOD('.', 93),
    COMMA(',', 94),
    SPACE(' ', 95),
    /**
     * Uses the same character as a; because getID stops at the first match in declaration order,
     * 'a' adds 2, never 96.
     */
    DEFAULT('a', 96);
    private char character;
    private int length;

    FontInfo(char character, int length) {
        this.character = character; this.length = length;
    }

    public char getCharacter() { return this.character; }

    public int getLength() {
        return this.length;
    }

    /**
     * Each character is matched against the constants by a linear scan and adds that constant's
     * value; a character with no constant adds 0, an empty string gives 0, and a null header
     * throws a NullPointerException. For "Ab", 'A' adds 1 and 'b' adds 4, giving 5.
     */
    public static int getID(String header) {
        int i = 0;
        for (char c : header.toCharArray()) {
            for (FontInfo fontInfo : values()) {
                if (c == fontInfo.character) {
                    i += fontInfo.length;
                    // Stops at the first match, so each character adds at most one value.
                    break;
                }
            }
        }
        return i;
    }
}
