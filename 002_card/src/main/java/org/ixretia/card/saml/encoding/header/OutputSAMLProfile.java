/*
 * Collects DOM assertion elements that service code wants written as outgoing headers; the
 * processor reads them back by position.
 */
package org.ixretia.card.saml.encoding.header;

import org.w3c.dom.Element;

public class OutputSAMLProfile {

   private static final int ASSERT_INIT_SIZE = 1;
   int assertCount = 0;
   Element[] domAssertions;

   public OutputSAMLProfile() {
      this.domAssertions = new Element[ASSERT_INIT_SIZE];
   }

   OutputSAMLProfile(int initSize) {
      this.domAssertions = new Element[initSize];
   }

   public int getAssertionCount() {
      return this.assertCount;
   }

   public void addDOMAssertion(Element element) {
      Element[] newArr;
      if (element == null) {
         return;
      }
      // A full array is doubled before storing, so with the default capacity of 1 the lengths run
      // 1, 2, 4, 8. assertCount stays the number of stored, non-null elements.
      if (this.assertCount == this.domAssertions.length) {
         newArr = new Element[this.assertCount * 2];
         System.arraycopy(this.domAssertions, 0, newArr, 0, this.assertCount);
         this.domAssertions = newArr;
      }
      this.domAssertions[this.assertCount] = element;
      this.assertCount += 1;
   }

   Element getDOMAssertion(int position) {
      if (position >= this.assertCount || position < 0) {
         return null;
      }
      return this.domAssertions[position];
   }
}
