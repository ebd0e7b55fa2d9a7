println 'Hello from ' + (6 * 7)
