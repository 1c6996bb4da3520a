/*
 * Wraps decoded contents as a NUMBER-typed parsed result whose display text is the contents
 * unchanged.
 */
package com.google.zxing.client.result;

public final class NumberParsedResult extends ParsedResult {

  private final String text;

  public NumberParsedResult(String contents) {
    super(ParsedResultType.NUMBER);
    this.text = contents;
  }

  public String getText() {
    return text;
  }

  @Override
  public String getDisplayResult() {
    return text;
  }

}
