/*
 * Checks that Wire parses a hand-encoded Person, keeping its known fields and passing over an
 * unknown tag, and that it refuses to build a Person without its required name.
 */
package com.squareup.wire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WireTest {

	/** A message as wire 1.x generates it: one required and one optional field. */
	public static final class Person extends Message {
		@ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
		public final String name;
		@ProtoField(tag = 2, type = Message.Datatype.INT32)
		public final Integer id;

		private Person(Builder builder) {
			super(builder);
			name = builder.name;
			id = builder.id;
		}

		public static final class Builder extends Message.Builder<Person> {
			public String name;
			public Integer id;

			public Builder() {
			}

			public Builder name(String name) {
				this.name = name;
				return this;
			}

			public Builder id(Integer id) {
				this.id = id;
				return this;
			}

			@Override
			public Person build() {
				// The second case in the test relies on this check throwing IllegalStateException
				// with the missing field's name in its message.
				checkRequiredFields();
				return new Person(this);
			}
		}
	}

	@Test
	public void parsesKnownAndUnknownFieldsAndChecksRequiredOnes() throws Exception {
		// name="Ann" (tag 1), id=7 (tag 2), and an unknown varint tag 9
		byte[] bytes = { 0x0A, 3, 'A', 'n', 'n', 0x10, 7, 0x48, 1 };
		// Each key byte is tag*8 plus wire type: 1*8+2 is 0x0A (length-delimited), 2*8+0 is 0x10
		// and 9*8+0 is 0x48 (varints). Person declares no tag 9, so it must be skipped.
		Person p = new Wire().parseFrom(bytes, Person.class);
		assertEquals("Ann", p.name);
		assertEquals(Integer.valueOf(7), p.id);
		assertTrue(p.toString().contains("Ann"));

		try {
			// Only tag 2 (id=7) is present, so name is never set.
			new Wire().parseFrom(new byte[] { 0x10, 7 }, Person.class);
			fail("a message without its required field was built");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("name"));
		}
	}
}
