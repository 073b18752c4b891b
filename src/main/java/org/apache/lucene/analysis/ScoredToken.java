/*
 * Pairs a Token with a float score; both are fixed at construction and exposed only through
 * getters.
 */
package org.apache.lucene.analysis;

public class ScoredToken {
  private Token token;
  private float score;

  public ScoredToken(Token token, float score) {
    this.token = token;
    this.score = score;
  }

  public Token getToken() {
    return token;
  }

  public float getScore() {
    return score;
  }
}
